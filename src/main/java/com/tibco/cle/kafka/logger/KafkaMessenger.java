/*
 * Keeps one process-wide Kafka producer and routes each log message to one of two topics. init
 * builds a new messenger whose constructor creates the static producer only if none exists, so a
 * repeated init keeps the existing producer but takes the new topics. sendMessage picks the topic
 * from the logger name, and close shuts the producer and clears both static references so the next
 * init starts over.
 */
package com.tibco.cle.kafka.logger;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaMessenger {


    private String logTopic, errorTopic, bootstrapServers;

    static Properties properties = null;
    /**
     * Shared by all instances, and only close resets it. createConnection builds nothing while it
     * is non-null.
     */
    static KafkaProducer<String, String> kafkaProducer = null;
    private static KafkaMessenger kafkaMessenger = null;
    private String LOGGER = "com.tibco.cle";

    public KafkaMessenger(String bootstrapServers, String logTopic, String errorTopic) {
        this.bootstrapServers = bootstrapServers;
        this.errorTopic = errorTopic;
        this.logTopic = logTopic;
        createConnection();
    }

    private void createConnection() {
        if (kafkaProducer == null) {
            //creating property file with basic mandatory parameters
            properties = new Properties();
            /** Kafka List of servers **/
            properties.put("bootstrap.servers", bootstrapServers);

            try {
                /** Key and Value Serializers **/
                properties.put("key.serializer", Class.forName("org.apache.kafka.common.serialization.StringSerializer"));
                properties.put("value.serializer", Class.forName("org.apache.kafka.common.serialization.StringSerializer"));
                // The send counts as done once the partition leader acknowledges it, without
                // waiting for replicas.
                properties.put("acks", "1");

                //Creating kafka producer with single connection. we are just sending data in fire and forget manner
                kafkaProducer = new KafkaProducer<String, String>(properties);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static void init(String bootstrapServers, String logTopic, String errorTopic) {
        kafkaMessenger = new KafkaMessenger(bootstrapServers, logTopic, errorTopic);
    }

    public void sendMessage(String data, String logger) {

        // Only a logger named "com.tibco.cle.log", ignoring case, goes to the log topic. Any other
        // name, such as "com.tibco.cle.error", goes to the error topic. Exceptions are printed and
        // not rethrown.
        try {
            //Creating producer record sent to kafka broker
            kafkaProducer.send(new ProducerRecord<>(logger.equalsIgnoreCase(LOGGER + ".log") ? logTopic : errorTopic,
                                                    data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void close() {
        if (kafkaProducer != null) {
            kafkaProducer.close();
        }
        // Clearing the messenger makes getMessenger return null, so the appender calls init again
        // on its next event.
        kafkaProducer = null;
        kafkaMessenger = null;
    }

    public static KafkaMessenger getMessenger() {
        return kafkaMessenger;
    }
}
