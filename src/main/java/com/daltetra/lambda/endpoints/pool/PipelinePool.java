/*
 * Bounds how many pipelines of one endpoint exist at once and hands them out to request threads.
 * acquire reuses a free pipeline, or builds one through the callbacks while under ceil, counting
 * it in baking while it is built outside the lock. Otherwise the thread joins a first-come queue
 * of at most queue threads and waits up to timeout ms. release and destroyOnError return a
 * pipeline and wake waiters, and release keeps it free only while threads wait or the pool is
 * below cruise. inFlight, baking and freePipelines are shared state guarded by the pool monitor,
 * and metrics counters track them alongside.
 */
package com.daltetra.lambda.endpoints.pool;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.endpoints.EndpointUnavailableException;
import com.daltetra.lambda.model.serverconfig.EndpointPoolConfig;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class PipelinePool<P extends PoolablePipeline> {
    /**
     * Set by destroy(); once true, acquire throws, and release destroys returned pipelines instead
     * of keeping them.
     */
    protected boolean destroying = false;

    /**
     * inFlight counts pipelines handed out and baking counts pipelines being built by acquire
     * outside the lock; a new pipeline is only started while their sum is below ceil.
     */
    protected int inFlight, baking;
    protected final int ceil;
    protected final int floor;
    protected final int cruise;
    protected final int queue;
    protected final int timeout;
    /**
     * Waiting threads in arrival order; only the head may take a pipeline, so waiters are served
     * first come, first served.
     */
    private final ArrayDeque<Thread> pending;
    private final List<P> freePipelines;
    private final PoolCallbacks<P> callbacks;
    private final String serviceId, endpointId, loggerSuffix;

    public static final String PIPELINES_IN_FLIGHT = "pipelinesInFlight";
    public static final String FREE_PIPELINES = "freePipelines";
    public static final String PIPELINES_DESTROYED = "pipelinesDestroyed";
    public static final String PIPELINES_CREATED = "pipelinesCreated";

    public PipelinePool(PoolCallbacks<P> callbacks, String serviceId, String endpointId,
                        EndpointPoolConfig poolConfig) {
        this.callbacks = callbacks;
        this.serviceId = serviceId;
        this.endpointId = endpointId;
        this.ceil = poolConfig.ceil;
        this.floor = poolConfig.floor;
        this.cruise = poolConfig.cruise;
        this.queue = poolConfig.queue;
        this.timeout = poolConfig.timeout;

        Preconditions.checkArgument(ceil > 0, "Max. pipelines (ceil) should be >= 1");
        Preconditions.checkArgument(floor > 0 && floor <= ceil, "Min. pipelines (floor) should be >= 1 and <= " + ceil);
        Preconditions.checkArgument(cruise >= floor && cruise <= ceil,
                "Default pipelines (cruise) should be >= " + floor + " and <= " + ceil);
        Preconditions.checkArgument(queue >= 0, "Request queue should be >= 0");
        Preconditions.checkArgument(timeout > 0, "Request timeout should be > 0");
        logger.infoV(
                "Initializing pipelines pool for %s/%s: floor=%d cruise=%d ceil=%d queue=%d timeout=%d",
                serviceId, endpointId, floor, cruise, ceil, queue, timeout);
        this.pending = new ArrayDeque<Thread>(queue);
        this.freePipelines = new ArrayList<P>(ceil);
        this.inFlight = 0;
        this.baking = 0;
        this.loggerSuffix = " (" + serviceId + "/" + endpointId + ")";
    }

    /**
     * Warms the pool by first acquiring floor pipelines, so each is built fresh, then releasing
     * them all. With floor=2 and cruise=3, the releases see 0+1 and then 1+0 against 3, so both
     * are kept free.
     */
    public final void init() throws Exception {
        ArrayList<P> pipelines = new ArrayList<P>(floor);

        for (int i = 0; i < floor; i++) {
            pipelines.add(i, acquire());
        }

        for (int i = 0; i < floor; i++) {
            release(pipelines.get(i));
        }
    }

    /**
     * The loop ends only because destroy(P) removes each pipeline from the free list; the monitor
     * is reentrant, so that nested lock succeeds.
     */
    public synchronized void destroy() {
        logger.info("Destroy pool" + loggerSuffix);

        assert inFlight == 0;

        destroying = true;

        while (!freePipelines.isEmpty()) {
            destroy(freePipelines.get(0));
        }
    }

    /**
     * Pipelines coming back from use are not in the free list, so the free counter drops only for
     * ones taken from it.
     */
    protected void destroy(P pipeline) {
        logger.info("Destroying pipeline" + loggerSuffix);
        APINodeMetrics.endpointMeter(serviceId, endpointId, PIPELINES_DESTROYED).mark();
        pipeline.destroy();
        synchronized(this) {
            if (freePipelines.contains(pipeline)) {
                freePipelines.remove(pipeline);
                APINodeMetrics.endpointCounter(serviceId, endpointId, FREE_PIPELINES).dec();
            }
        }
    }

    /**
     * For a pipeline that failed while handed out: it leaves the in-flight count and is never put
     * back in the free list. Waiters are woken because the freed room under ceil lets one of them
     * build a replacement.
     */
    public void destroyOnError(P pipeline) {
        synchronized(this) {
            this.inFlight--;
            notifyAll();
        }

        APINodeMetrics.endpointCounter(serviceId, endpointId, PIPELINES_IN_FLIGHT).dec();
        destroy(pipeline);
    }

    public void release(P pipeline) {
        APINodeMetrics.endpointCounter(serviceId, endpointId, PIPELINES_IN_FLIGHT).dec();

        // Snapshot of the shutdown flag; when it is set, the pipeline is destroyed whatever the
        // sizing rule says.
        boolean shutdown = destroying;
        synchronized(this) {
            this.inFlight--;
            // Shrink only when nobody is waiting and the remaining pipelines, not counting this
            // one, already reach cruise. For example, cruise=2, free=2, inFlight=0, baking=0:
            // 2 >= 2, so this one is destroyed.
            shutdown |= (pending.isEmpty() && freePipelines.size() + inFlight + baking >= cruise);
            logger.debugV("releasing pipeline " + loggerSuffix + " pending=%d inFlight=%d free=%d baking=%d cruise=%d -> shutdown= %s", pending.size(), inFlight, freePipelines.size(), baking, cruise, shutdown);
            if (!shutdown) {
                APINodeMetrics.endpointCounter(serviceId, endpointId, FREE_PIPELINES).inc();
                this.freePipelines.add(pipeline);
            }
            // Wakes waiters in both cases: a kept pipeline can be taken, and a destroyed one
            // lowers inFlight and opens room under ceil.
            notifyAll();
        }
        if (shutdown) {
             destroy(pipeline);
        }
    }

    public P acquire() throws Exception {
        P pipeline;

        synchronized(this) {
            checkDestroying();

            logger.debugV("acquiring pipeline " + loggerSuffix + " pending=%d inFlight=%d free=%d baking=%d", pending.size(), inFlight, freePipelines.size(), baking);

            if (!canAcquire()) {
                // With queue=0 no thread ever waits; callers fail at once when nothing can be
                // acquired.
                if (pending.size() >= queue) {
                    throw new EndpointUnavailableException("Request queue is full");
                } else {
                    long queuedUntil = System.currentTimeMillis() + timeout;
                    pending.add(Thread.currentThread());
                    try {
                        // Loops until something is available and this thread heads the queue;
                        // notifyAll wakes every waiter, and the others sleep again.
                        while (!canAcquire() || pending.peek() != Thread.currentThread()) {
                            if (System.currentTimeMillis() > queuedUntil) {
                                throw new EndpointUnavailableException("Request timed out");
                            }
                            try {
                                // At least 1 ms, because wait(0) would wait with no timeout.
                                wait(Math.max(1, queuedUntil - System.currentTimeMillis()));
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag and keeps waiting until the deadline
                                // instead of giving up.
                                Thread.currentThread().interrupt();
                            }
                            checkDestroying();
                        }
                    } finally {
                        // Leaves the queue on success, timeout or shutdown, so the next thread can
                        // reach the head.
                        pending.remove(Thread.currentThread());
                    }
                }
            }

            if (freePipelines.size() > 0) {
                APINodeMetrics.endpointCounter(serviceId, endpointId, FREE_PIPELINES).dec();
                APINodeMetrics.endpointCounter(serviceId, endpointId, PIPELINES_IN_FLIGHT).inc();
                this.inFlight++;
                return freePipelines.remove(0);
            }

            // Reserves a slot under ceil before building outside the lock, so concurrent acquirers
            // count this pipeline.
            this.baking++;
        }

        logger.info("Creating a pipeline " + loggerSuffix);

        try {
            pipeline = callbacks.instantiatePipeline();
        } catch (Throwable t) {
            // Returns the reserved slot and wakes waiters so one of them can try to build instead.
            synchronized(this) {
                this.baking--;
                notifyAll();
            }
            throw t;
        }

        synchronized(this) {
            this.baking--;
            this.inFlight++;
        }

        logger.info("Pipeline created " + loggerSuffix);

        APINodeMetrics.endpointMeter(serviceId, endpointId, PIPELINES_CREATED).mark();
        APINodeMetrics.endpointCounter(serviceId, endpointId, PIPELINES_IN_FLIGHT).inc();

        return pipeline;
    }

    private void checkDestroying() {
        if (destroying) {
            throw new EndpointUnavailableException("Endpoint is shutting down");
        }
    }

    private boolean canAcquire() {
        // Queue order is not checked here; the waiting loop adds that test.
        return (freePipelines.size() > 0 || (inFlight + baking) < ceil);
    }

    private static DKULogger logger =DKULogger.getLogger("dku.lambda.pipelinepool");
}
