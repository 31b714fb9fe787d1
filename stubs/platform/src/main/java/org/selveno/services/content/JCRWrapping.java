/*
 * Stand-in of the platform: wraps Jackrabbit's JCR objects in the platform's wrapper types (dynamic proxies).
 * Calls go to the Jackrabbit object; what they return is wrapped again, so nodes reached from a wrapped session are
 * platform nodes (a site node is a JCRSiteNode, a user node a JCRUserNode). A platform count query (SELECT count AS
 * [rep:count()] FROM ...) answers one row with the count. A session's save first validates the nodes it saves
 * (JCRNodeValidatorDefinition). A node's weak references leave out the nodes that the session removed. A node added
 * in the live workspace carries j:originWS "live"; a property set or removed there on another node, but by a
 * publication, is named in the node's j:liveProperties, until an edit session that sets or removes it again saves.
 * A publication's copy of properties runs no property interceptor: the stored values are copied as they are.
 */
package org.selveno.services.content;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.Workspace;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;

import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;
import org.apache.jackrabbit.commons.iterator.PropertyIteratorAdapter;
import org.apache.jackrabbit.commons.iterator.RowIteratorAdapter;
import org.apache.jackrabbit.value.LongValue;

import org.selveno.services.content.decorator.JCRGroupNode;
import org.selveno.services.content.decorator.JCRFileNode;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.content.decorator.validation.JCRNodeValidatorDefinition;
import org.selveno.services.content.interceptor.BaseInterceptor;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.selveno.services.query.QueryResultWrapper;
import org.selveno.services.query.QueryWrapper;

final class JCRWrapping implements InvocationHandler {

    private static final Map<Class<?>, Class<?>> WRAPPERS = Map.of(Node.class, JCRNodeWrapper.class,
            Property.class, JCRPropertyWrapper.class, NodeIterator.class, JCRNodeIteratorWrapper.class,
            Session.class, JCRSessionWrapper.class, Value.class, JCRValueWrapper.class,
            Workspace.class, JCRWorkspaceWrapper.class, QueryManager.class, QueryManagerWrapper.class,
            Query.class, QueryWrapper.class, QueryResult.class, QueryResultWrapper.class,
            NodeType.class, ExtendedNodeType.class);

    private static final Pattern COUNT = Pattern.compile("(?i)^\\s*SELECT\\s+count\\s+AS\\s+\\[rep:count\\([^)]*\\)\\]");

    private final Object target;
    private final Class<?> base;
    private final JCRSessionWrapper session;
    private final Map<String, Object> extras;
    /** A node's path when wrapped: the platform's node keeps it, so it still answers once its session is closed. */
    private String path;

    private JCRWrapping(Object target, Class<?> base, JCRSessionWrapper session, Map<String, Object> extras) {
        this.target = target;
        this.base = base;
        this.session = session;
        this.extras = extras;
    }

    /** A platform session over a Jackrabbit session; extras answers the platform's own getters (getLocale, getUser). */
    static JCRSessionWrapper session(Session session, Map<String, Object> extras) {
        return (JCRSessionWrapper) Proxy.newProxyInstance(JCRWrapping.class.getClassLoader(),
                new Class<?>[] {JCRSessionWrapper.class}, new JCRWrapping(session, Session.class, null, extras));
    }

    private static boolean definedAsWeakReference(Node node, String name) throws RepositoryException {
        List<NodeType> types = new ArrayList<>(List.of(node.getMixinNodeTypes()));
        types.add(node.getPrimaryNodeType());
        for (NodeType type : types) {
            for (PropertyDefinition definition : type.getPropertyDefinitions()) {
                if (definition.getName().equals(name)) {
                    return definition.getRequiredType() == javax.jcr.PropertyType.WEAKREFERENCE;
                }
            }
        }
        return false;
    }

    static Object wrap(Object value, Class<?> type, JCRSessionWrapper session) throws RepositoryException {
        if (value == null || Proxy.isProxyClass(value.getClass())) {
            return value;
        }
        if (value instanceof Session) {
            return session;
        }
        if (value instanceof Node && type != Node.class && Node.class.isAssignableFrom(type)) {
            return value; // a version or version history, as the repository gives it
        }
        if (value instanceof Node) {
            Node node = (Node) value;
            Class<?> wrapper = node.isNodeType("jnt:virtualsite") ? JCRSiteNode.class
                    : node.isNodeType("jnt:user") ? JCRUserNode.class
                    : node.isNodeType("jnt:group") ? JCRGroupNode.class
                    : node.isNodeType("nt:file") ? JCRFileNode.class : JCRNodeWrapper.class;
            return proxy(node, Node.class, wrapper, session);
        }
        if (value instanceof Property) {
            return proxy(value, Property.class, JCRPropertyWrapper.class, session);
        }
        if (value instanceof Value[]) {
            Value[] values = (Value[]) value;
            JCRValueWrapper[] wrappers = new JCRValueWrapper[values.length];
            for (int i = 0; i < values.length; i++) {
                wrappers[i] = (JCRValueWrapper) wrap(values[i], Value.class, session);
            }
            return wrappers;
        }
        if (value instanceof PropertyDefinition) {
            return proxy(value, PropertyDefinition.class, ExtendedPropertyDefinition.class, session);
        }
        if (value instanceof PropertyDefinition[]) {
            PropertyDefinition[] definitions = (PropertyDefinition[]) value;
            ExtendedPropertyDefinition[] wrappers = new ExtendedPropertyDefinition[definitions.length];
            for (int i = 0; i < definitions.length; i++) {
                wrappers[i] = (ExtendedPropertyDefinition) wrap(definitions[i], PropertyDefinition.class, session);
            }
            return wrappers;
        }
        if (value instanceof NodeType[]) {
            NodeType[] types = (NodeType[]) value;
            ExtendedNodeType[] wrappers = new ExtendedNodeType[types.length];
            for (int i = 0; i < types.length; i++) {
                wrappers[i] = (ExtendedNodeType) wrap(types[i], NodeType.class, session);
            }
            return wrappers;
        }
        if (type.isInterface() && type.getName().startsWith("javax.jcr.")) {
            return proxy(value, type, WRAPPERS.getOrDefault(type, type), session);
        }
        return value;
    }

    private static Object proxy(Object target, Class<?> base, Class<?> wrapper, JCRSessionWrapper session)
            throws RepositoryException {
        JCRWrapping handler = new JCRWrapping(target, base, session, Map.of());
        if (target instanceof Node) {
            handler.path = ((Node) target).getPath();
        }
        return Proxy.newProxyInstance(JCRWrapping.class.getClassLoader(), new Class<?>[] {wrapper}, handler);
    }

    /**
     * A query of the platform's form SELECT count AS [rep:count(...)] FROM ...: its result has one row whose value
     * (of any column) is the number of nodes the query finds.
     */
    private static QueryWrapper countQuery(Query query) {
        ClassLoader loader = JCRWrapping.class.getClassLoader();
        return (QueryWrapper) Proxy.newProxyInstance(loader, new Class<?>[] {QueryWrapper.class}, (p, m, a) -> {
            if (!m.getName().equals("execute")) {
                try {
                    return m.invoke(query, a);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            long count = 0;
            for (NodeIterator nodes = query.execute().getNodes(); nodes.hasNext(); nodes.nextNode()) {
                count++;
            }
            Value value = new LongValue(count);
            Row row = (Row) Proxy.newProxyInstance(loader, new Class<?>[] {Row.class}, (p2, m2, a2) -> {
                if (m2.getName().equals("getValue")) {
                    return value;
                }
                throw new UnsupportedOperationException(m2.getName());
            });
            return Proxy.newProxyInstance(loader, new Class<?>[] {QueryResultWrapper.class}, (p3, m3, a3) -> {
                if (m3.getName().equals("getRows")) {
                    return new RowIteratorAdapter(List.of(row));
                }
                throw new UnsupportedOperationException(m3.getName());
            });
        });
    }

    static Object unwrap(Object value) {
        if (value instanceof Value[]) {
            Value[] values = new Value[((Value[]) value).length];
            for (int i = 0; i < values.length; i++) {
                values[i] = (Value) unwrap(((Value[]) value)[i]);
            }
            return values;
        }
        if (value != null && Proxy.isProxyClass(value.getClass())
                && Proxy.getInvocationHandler(value) instanceof JCRWrapping) {
            return ((JCRWrapping) Proxy.getInvocationHandler(value)).target;
        }
        return value;
    }

    /**
     * Runs the property interceptors that apply on a write of the property: its value becomes a Value (or Value[]),
     * handed through each interceptor's beforeSetValue(s), or beforeRemove when it is null.
     */
    private Object[] intercept(JCRNodeWrapper node, String property, Object value) throws Exception {
        ExtendedPropertyDefinition definition = null;
        List<NodeType> types = new ArrayList<>(List.of(node.getMixinNodeTypes()));
        types.add(node.getPrimaryNodeType());
        for (NodeType type : types) {
            for (PropertyDefinition candidate : type.getPropertyDefinitions()) {
                if (candidate.getName().equals(property)) {
                    definition = (ExtendedPropertyDefinition) proxy(candidate, PropertyDefinition.class,
                            ExtendedPropertyDefinition.class, node.getSession());
                }
            }
        }
        ValueFactory factory = node.getSession().getValueFactory();
        Object converted = value;
        if (value instanceof String[]) {
            String[] strings = (String[]) value;
            Value[] values = new Value[strings.length];
            for (int i = 0; i < strings.length; i++) {
                values[i] = factory.createValue(strings[i]);
            }
            converted = values;
        } else if (value != null && !(value instanceof Value) && !(value instanceof Value[])) {
            Class<?> type = value instanceof Calendar ? Calendar.class : value instanceof Binary ? Binary.class
                    : value instanceof Node ? Node.class : value instanceof BigDecimal ? BigDecimal.class
                    : value instanceof Boolean ? boolean.class : value instanceof Long ? long.class
                    : value instanceof Double ? double.class : String.class;
            converted = ValueFactory.class.getMethod("createValue", type).invoke(factory, unwrap(value));
        }
        for (BaseInterceptor interceptor : JCRStoreService.getInstance().getInterceptors()) {
            if (definition == null || !interceptor.canApplyOnProperty(node, definition)) {
                continue;
            }
            if (converted == null) {
                interceptor.beforeRemove(node, property, definition);
            } else if (converted instanceof Value[]) {
                converted = interceptor.beforeSetValues(node, property, definition, (Value[]) converted);
            } else {
                converted = interceptor.beforeSetValue(node, property, definition, (Value) converted);
            }
        }
        return new Object[] {property, converted};
    }

    /** Runs the property interceptors that apply on a read of the property's value through their afterGetValue. */
    private static Value afterGetValue(JCRPropertyWrapper property, Value value) throws RepositoryException {
        JCRNodeWrapper node = property.getParent();
        ExtendedPropertyDefinition definition = (ExtendedPropertyDefinition) property.getDefinition();
        for (BaseInterceptor interceptor : JCRStoreService.getInstance().getInterceptors()) {
            if (interceptor.canApplyOnProperty(node, definition)) {
                value = interceptor.afterGetValue(property, value);
            }
        }
        return value;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            if (name.equals("equals")) {
                return target.equals(unwrap(args[0]));
            }
            return method.invoke(target, args);
        }
        if (name.startsWith("set") && args != null && args.length == 1 && extras.containsKey("get" + name.substring(3))) {
            extras.put("get" + name.substring(3), args[0]);
            return null;
        }
        if (extras.containsKey(name)) {
            return extras.get(name);
        }
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        if (path != null && name.equals("getPath") && !((Node) target).getSession().isLive()) {
            return path;
        }
        if (target instanceof Value && name.equals("getNode")) {
            return session.getNodeByIdentifier(((Value) target).getString());
        }
        if (target instanceof QueryManager && name.equals("createQuery") && COUNT.matcher((String) args[0]).find()) {
            return countQuery(((QueryManager) target).createQuery(COUNT.matcher((String) args[0])
                    .replaceFirst("SELECT *"), (String) args[1]));
        }
        if (target instanceof QueryResult && name.equals("getNodes")
                && ((QueryResult) target).getSelectorNames().length > 1) {
            // a join: the nodes of its first selector, as the platform answers
            List<Node> nodes = new ArrayList<>();
            String selector = ((QueryResult) target).getSelectorNames()[0];
            for (RowIterator rows = ((QueryResult) target).getRows(); rows.hasNext();) {
                nodes.add(rows.nextRow().getNode(selector));
            }
            return wrap(new NodeIteratorAdapter(nodes), NodeIterator.class, session);
        }
        if (target instanceof Node && name.equals("setProperty") && args.length == 2 && args[1] instanceof Node
                && definedAsWeakReference((Node) target, (String) args[0])) {
            // a reference to a node that the node type defines as weak is made weak, as the platform does
            return wrap(((Node) target).setProperty((String) args[0], ((Node) target).getSession().getValueFactory()
                    .createValue((Node) unwrap(args[1]), true)), Property.class, session);
        }
        if (target instanceof Node && args != null && args.length >= 1 && args[0] instanceof String
                && (name.equals("setProperty") || name.equals("getProperty") || name.equals("hasProperty"))
                && session != null && session.getLocale() != null
                && NodeTypeRegistry.getInstance().isInternationalized((Node) target, (String) args[0])) {
            // an i18n property: kept in the node's translation for the session's language
            JCRNodeWrapper node = (JCRNodeWrapper) proxy;
            Node translation = name.equals("setProperty") ? node.getOrCreateI18N(session.getLocale())
                    : node.getI18N(session.getLocale());
            if (translation != null && (name.equals("setProperty") || translation.hasProperty((String) args[0]))) {
                try {
                    return method.invoke(translation, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        if (target instanceof Node && name.equals("setProperty") && args.length >= 2 && args[0] instanceof String
                && !JCRStoreService.getInstance().getInterceptors().isEmpty() && !JCRPublicationService.COPYING.get()) {
            JCRNodeWrapper node = (JCRNodeWrapper) proxy;
            args = intercept(node, (String) args[0], args.length == 3 && args[1] instanceof String
                    ? node.getSession().getValueFactory().createValue((String) args[1], (int) args[2]) : args[1]);
            method = Node.class.getMethod(name, String.class, args[1] instanceof Value[] ? Value[].class : Value.class);
        }
        if (target instanceof Property && name.equals("remove") && !JCRStoreService.getInstance().getInterceptors()
                .isEmpty() && !JCRPublicationService.COPYING.get()) {
            // the interceptors' beforeRemove, as for a node's setProperty(name, null)
            intercept(((JCRPropertyWrapper) proxy).getParent(), ((Property) target).getName(), null);
        }
        if (target instanceof Property && (name.equals("getValue") || name.equals("getString")) && args == null
                && !JCRStoreService.getInstance().getInterceptors().isEmpty() && !((Property) target).isMultiple()
                && !JCRPublicationService.COPYING.get()) {
            Value value = afterGetValue((JCRPropertyWrapper) proxy, ((Property) target).getValue());
            return name.equals("getString") ? value.getString() : wrap(value, Value.class, session);
        }
        if (target instanceof Node && name.equals("getWeakReferences")) {
            // read in the saved content, less the nodes that this session removed: those refer to nothing any more
            Session own = ((Node) target).getSession();
            Session saved = own.getRepository().login(new SimpleCredentials("admin", "admin".toCharArray()),
                    own.getWorkspace().getName());
            try {
                Node node = saved.getNodeByIdentifier(((Node) target).getIdentifier());
                List<Property> kept = new ArrayList<>();
                for (PropertyIterator it = args == null ? node.getWeakReferences()
                        : node.getWeakReferences((String) args[0]); it.hasNext();) {
                    String path = it.nextProperty().getPath();
                    if (own.propertyExists(path)) {
                        kept.add(own.getProperty(path));
                    }
                }
                return wrap(new PropertyIteratorAdapter(kept), PropertyIterator.class, session);
            } finally {
                saved.logout();
            }
        }
        if (target instanceof Session && name.equals("save")) {
            JCRNodeValidatorDefinition.validate((JCRSessionWrapper) proxy, (Session) target);
        }
        Method jcrMethod;
        try {
            jcrMethod = base.getMethod(name, method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        Object[] unwrapped = args == null ? null : args.clone();
        for (int i = 0; unwrapped != null && i < unwrapped.length; i++) {
            unwrapped[i] = unwrap(unwrapped[i]);
        }
        // the node and name of a property that the call sets or removes, through the node or the property itself
        Node owner = name.equals("setProperty") ? (Node) target : target instanceof Property
                && (name.equals("remove") || name.equals("setValue")) ? ((Property) target).getParent() : null;
        String written = owner == null ? null : target instanceof Node ? (String) args[0]
                : ((Property) target).getName();
        try {
            Object result = jcrMethod.invoke(target, unwrapped);
            if (name.equals("addNode") && ((Node) result).getSession().getWorkspace().getName().equals("live")) {
                // a node made in the live workspace is marked so, as the platform does (publication keeps it)
                ((Node) result).addMixin("jmix:originWS");
                ((Node) result).setProperty("j:originWS", "live");
            }
            if (owner != null && !JCRPublicationService.COPYING.get()) {
                if (!owner.getSession().getWorkspace().getName().equals("live")) {
                    // an editor's value takes a property written in live back once saved (the next publication
                    // copies it)
                    JCRPublicationService.edited(owner, written);
                } else if (!owner.isNodeType("jmix:originWS") && !written.equals("j:liveProperties")) {
                    // a property written in live on published content is named in j:liveProperties, as the platform
                    // does (publication leaves it)
                    Set<String> names = JCRPublicationService.liveProperties(owner);
                    names.add(written);
                    owner.addMixin("jmix:liveProperties");
                    owner.setProperty("j:liveProperties", names.toArray(new String[0]));
                }
            }
            if (target instanceof Session && (name.equals("save") || name.equals("logout")
                    || name.equals("refresh") && !(Boolean) args[0])) {
                // a save takes back what the session edited, a discarded change nothing
                JCRPublicationService.settled((Session) target, name.equals("save"));
            }
            return wrap(result, jcrMethod.getReturnType(), session != null ? session : (JCRSessionWrapper) proxy);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
