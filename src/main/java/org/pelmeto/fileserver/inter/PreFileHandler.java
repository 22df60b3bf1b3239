/*
 * Callback that the upload services pass to FileService.uploadFile for extra work.
 */
package org.pelmeto.fileserver.inter;

public interface PreFileHandler {
    Object handle() throws Exception;
}
