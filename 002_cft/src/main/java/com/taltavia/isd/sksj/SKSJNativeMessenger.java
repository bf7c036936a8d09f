/*
 * Runs a native messaging host loop: each message read by IOHolder.receiveMessage is passed to
 * SKSJObject.invoke, and the reply is written back with IOHolder.sendMessage. The loop ends only
 * when receiveMessage returns null. System output is redirected and the SKSJ object is initialised
 * before the first read. The object is destroyed after the loop.
 */
package com.taltavia.isd.sksj;

import com.taltavia.isd.sksj.core.SKSJObject;
import com.taltavia.isd.sksj.extension.CommunicationException;
import com.taltavia.isd.sksj.extension.IOHolder;
import com.taltavia.isd.sksj.logging.SecureLog;
import com.taltavia.isd.sksj.logging.SystemOutInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SKSJNativeMessenger {

    private final static Logger logger = LoggerFactory.getLogger(SKSJNativeMessenger.class);

    public static void main(String[] args) {

        SystemOutInterceptor.redirect();

        SKSJObject sksj = new SKSJObject();
        sksj.init();

        String received_json;

        while (true) {

            try {
                received_json = IOHolder.receiveMessage();
                if (received_json == null) {
                    logger.info("Extension or app closed the stream, exit the native messaging host");
                    break;
                }

                if (logger.isTraceEnabled()) {
                    logger.trace("JSON <<< {}", SecureLog.parse(received_json));
                }

            } catch (Exception ex) {
                logger.error("Failed to receive message to native messaging host, {}", ex.getMessage());
                // A failed read is not skipped: invoke then receives null, and its reply is still
                // sent for that round.
                received_json = null;
            }

            String to_send_json = sksj.invoke(received_json);

            try {

                if (logger.isTraceEnabled()) {
                    logger.trace("JSON >>> {}", SecureLog.parse(to_send_json));
                }

                try {
                    IOHolder.sendMessage(to_send_json);
                } catch (CommunicationException ex) {
                    logger.error("{}", ex.getMessage());
                    // After a CommunicationException, invoke(null) builds a replacement reply that
                    // is sent once. If that second send also fails, the outer catch logs it and
                    // the loop goes on.
                    to_send_json = sksj.invoke(null);
                    IOHolder.sendMessage(to_send_json);
                }

            } catch (Exception ex) {
                logger.error("Failed to send message from native messaging host, {}", ex.getMessage());
            }
        }

        sksj.destroy();
    }
}
