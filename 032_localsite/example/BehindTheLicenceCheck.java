/*
 * Example: the host with 032_localsite, tried from behind its licence check. The licence is refused, so the
 * module's GraphQL provider hands on no extensions; this starts the host (as ./start does) and registers what the
 * provider hands on once its check passes: the module's extension classes. Nothing else differs.
 *   java -cp 032_localsite/target/032_localsite-1.0-SNAPSHOT.jar:$(cat 032_localsite/target/classpath.txt) \
 *       032_localsite/example/BehindTheLicenceCheck.java
 */
import java.util.Collection;

import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.osgi.framework.FrameworkUtil;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.graphql.provider.dxm.BundleScanner;
import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.selveno.modules.localsite.graphql.Provider;

public class BehindTheLicenceCheck {

    public static void main(String[] args) throws Exception {
        SelvenoHost host = SelvenoHost.start(null);
        FrameworkUtil.getBundle(Provider.class).getBundleContext().registerService(DXGraphQLExtensionsProvider.class,
                new DXGraphQLExtensionsProvider() {
                    @Override
                    public Collection<Class<?>> getExtensions() {
                        return BundleScanner.getClasses(new Provider(), GraphQLTypeExtension.class);
                    }
                }, null);
        System.out.println("Serving on port " + host.getPort() + ", with the local site manager's GraphQL fields");
        Thread.currentThread().join();
    }
}
