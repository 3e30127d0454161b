package com.elrorel.actionScript.canvas.flash.internal;

import com.elrorel.actionScript.canvas.flash.ISocketMessageProcessor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class DefaultSocketMessageProcessor implements ISocketMessageProcessor {

    private static final String POLICY_REQUEST = "<policy-file-request/>";

    private static String FREE_POLICY = "<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain=\"127.0.0.1\" to-ports=\"*\" secure=\"false\" /> </cross-domain-policy>";

    private static final String UPDATE_BACKGROUND_REQUEST = "updateBackground";

    private final Log _log = LogFactory.getLog(getClass());

    private final ISocketServer _socketServer;

    public DefaultSocketMessageProcessor(ISocketServer socketServer) {
        _socketServer = socketServer;
    }

    public final boolean processMessage(String message, OutputStream os) throws IOException {
        if (POLICY_REQUEST.equals(message)) {
            if (_log.isDebugEnabled()) {
                _log.debug(String.format("Policy: %s", FREE_POLICY));
            }
            os.write(FREE_POLICY.getBytes());
            return true;
        } else if (UPDATE_BACKGROUND_REQUEST.equals(message)) {
            // With no background set, the request still counts as handled, but nothing is written.
            final byte[] image = _socketServer.getBackground();
            // With debug on, the image is also saved for inspection: under idea.system.path/log
            // when that property is set and non-empty, otherwise in a new temp file.
            if (_log.isDebugEnabled() && image != null) {
                File file;
                String system_path = System.getProperty("idea.system.path");
                if (system_path != null && !"".equals(system_path)) {
                    file = new File(system_path + "/log/background.png");
                } else {
                    file = File.createTempFile("background_", ".png");
                }
                FileUtils.writeByteArrayToFile(file, image);
                _log.debug(String.format("Sending new background %s", file.getAbsolutePath()));
            }
            if (image != null) {
                os.write(image);
                os.flush();
            }
            return true;
        }
        return false;
    }
}
