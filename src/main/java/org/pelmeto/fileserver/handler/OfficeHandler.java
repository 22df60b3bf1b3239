/*
 * Converts a source file to targetPath with a jodconverter DocumentConverter, which picks the
 * output format from the target's extension. setDocumentConverter must be called before handle.
 */
package org.pelmeto.fileserver.handler;

import java.io.File;

import org.jodconverter.DocumentConverter;
import org.jodconverter.office.OfficeException;

public class OfficeHandler {

	private DocumentConverter documentConverter;

	public void setDocumentConverter(DocumentConverter documentConverter) {
		this.documentConverter = documentConverter;
	}

	public void handle(File sourceFile,String targetPath) throws OfficeException {
		documentConverter.convert(sourceFile).to(new File(targetPath)).execute();
	}
}
