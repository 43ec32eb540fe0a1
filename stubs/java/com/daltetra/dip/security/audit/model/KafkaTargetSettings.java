// Stand-in for the platform's audit target settings: audit events sent to a Kafka topic.
package com.daltetra.dip.security.audit.model;

public class KafkaTargetSettings extends AuditTrailTargetSettings {
    public String bootstrapServers;
    public String topic;

    public KafkaTargetSettings() {
        super("KAFKA");
    }
}
