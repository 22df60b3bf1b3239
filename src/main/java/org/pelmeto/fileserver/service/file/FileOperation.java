/*
 * Storage back-end contract: save a file described by its handle, or remove one by identifier.
 */
package org.pelmeto.fileserver.service.file;

import org.pelmeto.fileserver.entity.FileHandle;

public interface FileOperation {
	public String saveFile(FileHandle fh) throws Exception;
	public String removeFile(String identifier) throws Exception;
}
