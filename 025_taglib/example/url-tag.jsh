// Does the JSP container's part for <cloudinary:url node="${node}" width="400" gravity="auto__face"/> (README,
// 025_taglib): starts the host in this JVM, imports the example site and prints what the tag writes into the page.
import java.io.FileInputStream;
import javax.jcr.ImportUUIDBehavior;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.graphql.provider.cloudinaryintegration.taglib.URLTag;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.usermanager.SelvenoUser;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

var host = SelvenoHost.start(0);
var factory = JCRSessionFactory.getInstance();
factory.setCurrentUser(new SelvenoUser("root"));
var session = factory.getCurrentUserSession();
session.importXML("/sites", new FileInputStream("025_taglib/example/site.xml"), ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);
session.save();
var page = new MockPageContext();
var tag = new URLTag();
tag.setJspContext(page);
tag.setNode(session.getNode("/sites/campus/files/images/halls/main-hall.jpg"));
tag.setWidth(400);
tag.setGravity("auto__face");
tag.doTag();
page.getOut().flush();
System.out.println(((MockHttpServletResponse) page.getResponse()).getContentAsString());
/exit
