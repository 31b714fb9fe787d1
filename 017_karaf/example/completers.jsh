// The Karaf console's part: starts the host with 017 loaded, then completes as the console would on Tab.
import org.selveno.host.SelvenoHost;
import org.selveno.modules.esclient.osgi.karaf.completers.*;
import org.apache.karaf.shell.api.console.CommandLine;
SelvenoHost.start(0);
Thread.sleep(2000); // the connections of target/etc are read by FileInstall
CommandLine typed(String argument) {
    return new CommandLine() {
        public int getCursorArgumentIndex() { return 1; }
        public String getCursorArgument() { return argument; }
        public int getArgumentPosition() { return argument.length(); }
        public String[] getArguments() { return new String[] {"es", argument}; }
        public int getBufferPosition() { return getBuffer().length(); }
        public String getBuffer() { return "es " + argument; }
    };
}
java.util.List<String> connections = new java.util.ArrayList<>();
new ConnectionIDCompleter().complete(null, typed(""), connections);
System.out.println("connections: " + connections);
java.util.List<String> indices = new java.util.ArrayList<>();
new IndicesCompleter().complete(null, typed(""), indices);
System.out.println("indices: " + indices);
/exit
