// Does the JSP container's part for the page bean TwitterUtil (README, 004_action): starts the host in this JVM,
// imports the example site, and lists the tweets of a page below the faculty page as its JSP would.
import java.io.FileInputStream;
import javax.jcr.ImportUUIDBehavior;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.academyTwitterApi.action.TwitterUtil;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.usermanager.SelvenoUser;

var host = SelvenoHost.start(0);
var factory = JCRSessionFactory.getInstance();
factory.setCurrentUser(new SelvenoUser("root"));
var session = factory.getCurrentUserSession();
session.importXML("/sites", new FileInputStream("004_action/example/site.xml"), ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);
session.save();
var page = session.getNode("/sites/academy/home/science/events");
var renderContext = new RenderContext(null, null, factory.getCurrentUser());
renderContext.setSite(page.getResolveSite());
renderContext.setMainResource(new Resource(page, "html", "default", "page"));
// <jsp:useBean id="twitter" class="org.selveno.modules.academyTwitterApi.action.TwitterUtil"/>
// <c:set target="${twitter}" property="renderContext" value="${renderContext}"/>
var twitter = new TwitterUtil();
twitter.setRenderContext(renderContext);
// <c:forEach items="${twitter.twittsByTag}" var="status">@${status.user.screenName}: ${status.text}</c:forEach>
for (var status : twitter.getTwittsByTag()) System.out.println("@" + status.getUser().getScreenName() + ": " + status.getText());
/exit
