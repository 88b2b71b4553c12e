/*
 * Collects, one per method, the Kafka client and Streams call forms that appear as input in the
 * recipe tests alongside it. These are a long poll timeout, committed on a single partition,
 * offsets sent with a bare group id, alterConfigs with a Config, removed and retry properties, a
 * last-wins reduce, store by name and type, a thread-based exception handler and a two-argument
 * window put. Return values are dropped, so each method only holds its call site.
 */
package example;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.KTable;
import org.apache.kafka.streams.processor.ProcessorContext;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.WindowStore;

class KafkaApp {
    /**
     * A ProcessorContext field next to the window store; the window-put migration test shows such
     * a field supplying the timestamp added to store.put.
     */
    ProcessorContext context;
    WindowStore<String, String> store;

    void consume(KafkaConsumer<String, String> consumer, TopicPartition partition) {
        consumer.poll(1000);
        consumer.committed(partition);
    }

    void produce(KafkaProducer<String, String> producer, Map<TopicPartition, OffsetAndMetadata> offsets) {
        producer.sendOffsetsToTransaction(offsets, "group");
    }

    void alter(Admin admin, ConfigResource resource) {
        Config config = new Config(Collections.singletonList(new ConfigEntry("retention.ms", "1000")));
        admin.alterConfigs(Collections.singletonMap(resource, config));
    }

    Properties props() {
        Properties props = new Properties();
        props.put("log.message.format.version", "2.8");
        props.put(StreamsConfig.RETRIES_CONFIG, 5);
        props.put(StreamsConfig.RETRY_BACKOFF_MS_CONFIG, 200);
        props.put(StreamsConfig.PARTITION_GROUPER_CLASS_CONFIG, Object.class);
        return props;
    }

    KTable<String, String> table(KStream<String, String> stream) {
        // Keeps the newer value for each key, the last-wins reduce that the toTable migration
        // replaces.
        return stream.groupByKey().reduce((a, b) -> b);
    }

    void run(KafkaStreams streams) {
        streams.store("counts", QueryableStoreTypes.keyValueStore());
        streams.setUncaughtExceptionHandler((thread, e) -> System.err.println(thread.getName() + ": " + e));
    }

    void process(String key, String value) {
        store.put(key, value);
    }
}
