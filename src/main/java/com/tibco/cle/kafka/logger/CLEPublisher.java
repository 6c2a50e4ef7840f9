/*
 * Carries one formatted log message and its logger name to the shared messenger, which sends it
 * when run.
 */
package com.tibco.cle.kafka.logger;

public class CLEPublisher implements Runnable {
    String data;
    String logger;

    public CLEPublisher(String data, String logger) {
        this.data = data;
        this.logger = logger;
    }

    @Override
    public void run() {
        KafkaMessenger.getMessenger().sendMessage(data, logger);
    }
}
