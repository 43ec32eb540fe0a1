// Stand-in for the platform's installation info: version and kind of this node.
package com.daltetra.dip;

public class ApplicationConfigurator {
    public static class DSSVersion {
        public String product_version;
    }

    public enum NodeType {
        API
    }

    private static final DSSVersion version = new DSSVersion();
    static {
        version.product_version = "1.0";
    }

    public static DSSVersion getDSSVersion() {
        return version;
    }

    /** This node is a production API node, never the development server. */
    public static boolean isDevLambdaServer() {
        return false;
    }

    public static NodeType getNodeType() {
        return NodeType.API;
    }
}
