/*
 * Reports the latest client version and returns a FileHandle for a given update id.
 */
package org.evnovex.jaf.app;

import org.evnovex.jaf.files.FileHandle;

public interface UpdateClientAppService {
    public String getLatestClientVersion();

    public FileHandle downloadLatestClientUpdate(String updateId);
}
