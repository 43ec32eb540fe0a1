// Stand-in for the platform's Spring access helper: reach the context from objects Spring did not create.
package com.daltetra.dip.server;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/** A bean; the start class declares it. */
public class SpringUtils implements ApplicationContextAware {
    private static SpringUtils instance;
    private ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
        instance = this;
    }

    public static SpringUtils getInstance() {
        return instance;
    }

    /** Fills the @Autowired fields of an object that is not a bean. */
    public void autowire(Object o) {
        context.getAutowireCapableBeanFactory().autowireBean(o);
    }

    public <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }
}
