// Stand-in for the platform's Kafka audit target: each event sent as a JSON string to a topic.
package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.security.audit.model.KafkaTargetSettings;
import com.google.gson.JsonObject;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

public class KafkaTarget implements AuditTarget {
    private final KafkaProducer<String, String> producer;
    private final String topic;

    public KafkaTarget(KafkaTargetSettings settings) {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, settings.bootstrapServers);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        // Bounds how long send() may block a request thread while the broker is unreachable.
        props.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, 1000);
        producer = new KafkaProducer<>(props);
        topic = settings.topic;
    }

    @Override
    public void send(JsonObject event) {
        producer.send(new ProducerRecord<>(topic, event.toString()));
    }
}
