// Does the site settings screen's part for MailChimpService.validateKey (README, 033_mailchimp): starts the host in
// this JVM with the module, imports the example site and validates an API key against the MailChimp stand-in.
import java.nio.file.Files;
import java.nio.file.Path;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.mailchimp.service.MailChimpService;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRTemplate;

var host = SelvenoHost.start(0);
var session = JCRTemplate.getInstance().getSessionFactory().login(null, "default", null);
session.getWorkspace().importXML("/sites", Files.newInputStream(Path.of("033_mailchimp/example/site.xml")), 0);
var service = (MailChimpService) SpringContextSingleton.getBean("jmcimMailChimpService");
var ping = service.validateKey(session.getNode("/sites/acme"), "0123456789abcdef0123456789abcdef-us5");
System.out.println(ping.isOk() + " " + ping.msg);
System.out.println("accountUuid " + session.getNode("/sites/acme/jmcimConfig").getProperty("accountUuid").getString());
/exit
