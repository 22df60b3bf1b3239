/*
 * Logging helpers: error only logs the message with its cause, while errorThrow also rethrows it
 * as a new Exception carrying the cause.
 */
package org.pelmeto.fileserver.util;

import org.slf4j.Logger;

public class HelperForException {

    public static void error(Logger logger, String errorMsg, Exception e) {
        logger.error(errorMsg,e);
    }

    public static void errorThrow(Logger logger, String errorMsg, Exception e) throws Exception {
        logger.error(errorMsg,e);
        throw new Exception(errorMsg,e);
    }
}
