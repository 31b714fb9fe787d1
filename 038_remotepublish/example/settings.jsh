// The source server of a remote publication, run in jshell (http://127.0.0.1:8080, or -R-Dhttp.port=...), with the part
// of its settings screen that the host does not run (the screen's Web Flow): the flow's calls to
// RemotePublicationFlowHandler.
//   create("acme", "target", "http://127.0.0.1:8081", "root1234")   a configuration of /sites/acme, tested first
//   publish("target")      runs it (the prepare, then the publication in the background)
//   compare("target")      compares the site with the target's, in the background
//   history("target")      the configuration's executions, newest last
import java.util.Locale;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.remotepublish.webflow.*;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.*;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.*;
import org.selveno.services.usermanager.SelvenoUser;
import org.springframework.binding.message.*;
import org.springframework.context.MessageSource;

SelvenoHost host = SelvenoHost.start(null);
SelvenoUser root = new SelvenoUser("root");
JCRSessionFactory.getInstance().setCurrentUser(root);
JCRSessionWrapper session = JCRSessionFactory.getInstance().login(root, "default", Locale.ENGLISH);

RemotePublicationFlowHandler handler() {
    return (RemotePublicationFlowHandler) SpringContextSingleton.getBeanInModulesContext("remotePublicationFlowHandler");
}

RenderContext context(String site) throws Exception {
    session.refresh(false);
    RenderContext context = new RenderContext(null, null, root);
    context.setMainResource(new Resource(session.getNode("/sites/" + site), "html", "default", "page"));
    context.setSite((JCRSiteNode) session.getNode("/sites/" + site));
    return context;
}

DefaultMessageContext messages() {
    return new DefaultMessageContext((MessageSource) SpringContextSingleton.getBeanInModulesContext("messageSource"));
}

void print(MessageContext messages) {
    for (Message message : messages.getAllMessages()) System.out.println(message.getSeverity() + ": " + message.getText());
}

String site(String name) throws Exception {
    session.refresh(false);
    return session.getNode("/remotePublications/" + name).getProperty("node").getNode().getName();
}

void create(String site, String name, String url, String password) throws Exception {
    RemotePublication rp = handler().initRemotePublication((JCRSiteNode) context(site).getSite());
    rp.setName(name); rp.setRemoteUrl(url); rp.setRemotePath("/sites/" + site);
    rp.setRemoteUser("root"); rp.setRemotePassword(password); rp.setTestSettings(true);
    DefaultMessageContext messages = messages();
    handler().create(rp, context(site), messages);
    print(messages);
}

void publish(String name) throws Exception {
    DefaultMessageContext messages = messages();
    handler().execute(session.getNode("/remotePublications/" + name).getIdentifier(), context(site(name)), messages);
    print(messages);
}

void compare(String name) throws Exception {
    DefaultMessageContext messages = messages();
    handler().compare(new NodeSelection(), session.getNode("/remotePublications/" + name).getIdentifier(),
            context(site(name)), messages);
    print(messages);
}

void history(String name) throws Exception {
    session.refresh(false);
    for (JCRNodeWrapper result : session.getNode("/remotePublications/" + name).getNodes()) {
        System.out.println(result.getProperty("operationType").getString() + " " + result.getProperty("status")
                .getString() + " " + result.getProperty("details").getString());
    }
}
