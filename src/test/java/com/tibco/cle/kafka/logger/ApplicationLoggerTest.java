/*
 * Tests, against a one-node Kafka cluster started inside the test JVM, that log lines sent through
 * the Logback configuration arrive on Kafka topics. startBroker must run first: it starts the
 * cluster, publishes its address as a system property, and reloads logback-test.xml so the
 * configuration sees that address. Each test logs through SLF4J and then uses read to consume a
 * topic back from its first offset. The cluster and its topics are shared by all tests and closed
 * once at the end, so topics keep lines from earlier tests, and the assertions filter what they
 * read.
 */
package com.tibco.cle.kafka.logger;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.status.Status;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ApplicationLoggerTest {

    /**
     * Set once in startBroker and used by read and by the tests for the broker address.
     */
    static KafkaClusterTestKit cluster;

    @BeforeAll
    static void startBroker() throws Exception {
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true)
            .setNumBrokerNodes(1).setNumControllerNodes(1).build()).build();
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        //loading the test config again, now with the broker's address
        System.setProperty("test.bootstrap.servers", cluster.bootstrapServers());
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Resetting stops and detaches the appenders from the configuration loaded at startup,
        // before the property existed, so the reload does not leave a second set attached.
        context.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(ApplicationLoggerTest.class.getResource("/logback-test.xml"));
    }

    @AfterAll
    static void stopBroker() throws Exception {
        cluster.close();
    }

    //reads a topic from the beginning until the given value arrives or 30 s pass
    static List<String> read(String topic, String until) {
        List<String> values = new ArrayList<>();
        // Only partition 0 is assigned, so lines on any other partition would not be seen.
        List<TopicPartition> partition = List.of(new TopicPartition(topic, 0));
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers",
                cluster.bootstrapServers()), new StringDeserializer(), new StringDeserializer())) {
            consumer.assign(partition);
            // Seeking to the start lets the consumer see lines produced before it was created.
            consumer.seekToBeginning(partition);
            long deadline = System.currentTimeMillis() + 30000;
            // The loop stops once until is read, so later records may be missing; if until never
            // comes, the partial list is returned and the caller's assertion fails.
            while (!values.contains(until) && System.currentTimeMillis() < deadline) {
                consumer.poll(Duration.ofMillis(500)).forEach(record -> values.add(record.value()));
            }
        }
        return values;
    }

    @Test
    void logLinesArriveInOrderOnTheLogTopic() {
        LoggerFactory.getLogger("com.tibco.cle.log").info("first line");
        LoggerFactory.getLogger("com.tibco.cle.log").info("order {} shipped", 42);
        LoggerFactory.getLogger("com.tibco.cle.log").info("last line");
        List<String> expected = List.of("first line", "order 42 shipped", "last line");
        // Filtering drops lines from other tests on the shared topic, while list equality still
        // checks the order of these three.
        assertEquals(expected, read("test-log", "last line").stream().filter(expected::contains).toList());
    }

    @Test
    void otherLoggersGoToTheErrorTopic() {
        LoggerFactory.getLogger("com.tibco.cle.error").error("disk full");
        //lines are sent in turn, so the error line was sent before this one
        LoggerFactory.getLogger("com.tibco.cle.log").info("after the error");
        assertFalse(read("test-log", "after the error").contains("disk full"));
        assertTrue(read("test-error", "disk full").contains("disk full"));
    }

    @Test
    void theProducerIsMadeAgainAfterAStopOrAFailedStart() {
        ApplicationLogger appender = (ApplicationLogger) ((LoggerContext) LoggerFactory.getILoggerFactory())
            .getLogger("com.tibco.cle").getAppender("KAFKA");
        // The line logged after the "nohost" start is expected to be lost, and "start 2" shows the
        // third start with a real address delivers again.
        String[] servers = {cluster.bootstrapServers(), "nohost", cluster.bootstrapServers()};
        for (int i = 0; i < 3; i++) {
            appender.stop();
            appender.setBootstrapServers(servers[i]);
            appender.start();
            LoggerFactory.getLogger("com.tibco.cle.log").info("start {}", i);
        }
        assertEquals(List.of("start 0", "start 2"),
                     read("test-log", "start 2").stream().filter(value -> value.startsWith("start")).toList());
    }

    @Test
    void nothingIsSentWithoutBootstrapServers() {
        // Logback puts "servers_IS_UNDEFINED" in place of an undefined variable named servers, so
        // both values mean no address was given.
        for (String servers : new String[] {null, "servers_IS_UNDEFINED"}) {
            // A new context gives an empty status list, so entry 0 is this appender's first
            // status.
            LoggerContext context = new LoggerContext();
            ApplicationLogger appender = new ApplicationLogger();
            appender.setContext(context);
            appender.setBootstrapServers(servers);
            appender.start();
            LoggingEvent event = new LoggingEvent();
            event.setLoggerName("com.tibco.cle.log");
            appender.doAppend(event);
            Status status = context.getStatusManager().getCopyOfStatusList().get(0);
            assertEquals(Status.ERROR, status.getLevel());
            assertEquals("Kafka bootstrap server not specified", status.getMessage());
            // Passing servers as the assertion message shows which of the two cases failed.
            assertNull(appender.executor, servers);
        }
    }
}
