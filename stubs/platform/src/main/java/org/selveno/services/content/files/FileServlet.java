/* Stand-in of the platform: the file servlet's Spring event, published when a file is downloaded. */
package org.selveno.services.content.files;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationEvent;

public class FileServlet {

    public static class FileDownloadEvent extends ApplicationEvent {

        private static final long serialVersionUID = 1L;

        private final transient HttpServletRequest request;
        private final String nodeId;
        private final String nodePath;
        private final List<String> nodeTypes;
        private final String workspace;

        public FileDownloadEvent(Object source, HttpServletRequest request, String nodeId, String nodePath,
                List<String> nodeTypes, String workspace) {
            super(source);
            this.request = request;
            this.nodeId = nodeId;
            this.nodePath = nodePath;
            this.nodeTypes = nodeTypes;
            this.workspace = workspace;
        }

        public HttpServletRequest getRequest() {
            return request;
        }

        public String getNodeId() {
            return nodeId;
        }

        public String getNodePath() {
            return nodePath;
        }

        public List<String> getNodeTypes() {
            return nodeTypes;
        }

        public String getWorkspace() {
            return workspace;
        }
    }
}
