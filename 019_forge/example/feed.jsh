// Does the part of the store's feed page for SecurityFeed (README, 019_forge): starts the host in this JVM, imports
// and publishes the example store, and prints the security feed of its modules repository as the page would serve it.
import java.nio.file.Files;
import java.nio.file.Path;
import javax.jcr.ImportUUIDBehavior;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.forge.security.SecurityFeed;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;

var host = SelvenoHost.start(0);
var template = JCRTemplate.getInstance();
var store = Files.readAllBytes(Path.of("019_forge/example/store.xml"));
JCRSessionWrapper edit = template.getSessionFactory().login(null, "default", null);
edit.getWorkspace().importXML("/sites", new java.io.ByteArrayInputStream(store), ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);
JCRSessionWrapper live = template.getSessionFactory().login(null, "live", null);
live.getWorkspace().clone("default", "/sites/store", "/sites/store", true);
String feed = SecurityFeed.render(live.getNode("/sites/store/contents/modules-repository"));
System.out.println(feed);
/exit
