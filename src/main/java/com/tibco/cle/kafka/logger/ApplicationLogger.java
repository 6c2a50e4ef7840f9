package com.tibco.cle.kafka.logger;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Logback appender that passes each event's formatted message to one worker thread, which
 * publishes it to Kafka.
 */
public class ApplicationLogger extends AppenderBase<ILoggingEvent> {


    /**
     * Topic for errors. Application error topic Default value : application-error
     */
    String errorTopic = "application-error";

    /**
     * Topic for logs. Application log topic Default value : application-log
     */
    String logTopic = "application-log";

    String topic;

    /**
     * No setter method. Default value is com.tibco.cle
     */
    String LOGGER = "com.tibco.cle";

    /**
     * Kafka list of servers to connect
     */
    String bootstrapServers;

    /**
     * Internal queue size to store log events.
     */
    int queueSize = 500;

    /**
     * Internal threadpool executors to handle log events
     */
    ExecutorService executor = null;


    /**
     * Every event is checked, so an unconfigured appender reports an error for each event instead
     * of sending.
     */
    @Override
    protected void append(ILoggingEvent data) {
        //validation for mandatory properties
        if (!validityCheck()) {
            return;
        }
        //creating threadpool executor to handles logs using selected queue size
        if (executor == null) {
            // One thread keeps events in arrival order. Once queueSize tasks are waiting, new
            // events are dropped without notice. queueSize must be positive.
            executor =
                new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                                       new LinkedBlockingQueue<Runnable>(queueSize), new ThreadPoolExecutor.DiscardPolicy());
        }
        //creating single connection to kafka producer to do all transactions
        if (KafkaMessenger.getMessenger() == null) {
            // The messenger is shared across the process, so the servers and topics of the first
            // appender to get here apply to all.
            KafkaMessenger.init(bootstrapServers, logTopic, errorTopic);
        }
        //sending data to thread for processing
        executor.execute(new CLEPublisher(data.getFormattedMessage(), data.getLoggerName()));
    }

    @Override
    public void stop() {
        // Stopping first makes Logback stop calling append, so no new tasks arrive while the queue
        // drains.
        super.stop();
        //letting queued log events go out before closing the kafka producer
        if (executor != null) {
            executor.shutdown();
            try {
                // Tasks still queued after 30 seconds are abandoned when the producer closes
                // below.
                executor.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Clearing the executor lets a restarted appender build a new one.
            executor = null;
        }
        // This must run after the drain, because later tasks would find no messenger.
        KafkaMessenger.close();
    }

    /**
     * Validates mandatory properties for the configuration
     * @return true if the bootstrap servers are configured
     */
    public boolean validityCheck() {
        // A value containing UNDEFINED counts as not configured.
        if ((bootstrapServers != null) && !bootstrapServers.contains("UNDEFINED")) {
            return true;
        }
        addError("Kafka bootstrap server not specified");
        return false;
    }

    public String getErrorTopic() {
        return errorTopic;
    }

    public void setErrorTopic(String errorTopic) {
        this.errorTopic = errorTopic;
    }


    public String getLogTopic() {
        return logTopic;
    }

    public void setLogTopic(String logTopic) {
        this.logTopic = logTopic;
    }

    public String getBootstrapServers() {
        return bootstrapServers;
    }

    public void setBootstrapServers(String bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
    }

    public int getQueueSize() {
        return queueSize;
    }

    /**
     * This is read only when the executor is built, so changes after the first append have no
     * effect.
     */
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }
}
