package com.zalvotor.stub;

import com.zalvotor.model.dto.parameter.Property;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Stand-in for the product's own servers that the 003_zalvotor desktop client talks to over its
 * UDP protocol, which can't be had here: the identity service (port 3618), the parameter service
 * (4518), the content service (6318) and an organisation service (7218), all on one address of
 * this machine. It speaks the protocol with the client's own frame, codec, DTO and cipher classes
 * and keeps what it is given in memory (nothing survives a restart).
 * <ul>
 * <li>identity: sign-up and sign-in by a one-time code that this program prints (Identity);</li>
 * <li>parameters: the general record store (Records), with the property
 * {@code org.service.current} that points the client at the organisation service here;</li>
 * <li>organisation and content: each a service made of areas (Areas) over its own record store;
 * the organisation service (Organisations) shows a user only his organisations' records.</li>
 * </ul>
 * Start: {@code mvn -f 003_zalvotor/pom.xml test-compile exec:java@services}, with
 * {@code -Dexec.args="key=value ..."} to begin with more properties in the parameter service (for
 * example {@code min.desktop.app.version=2.0}).
 */
public class ServiceStandIn {

    public static final String HOST = "127.0.0.1";
    public static final int IDENTITY_PORT = 3618;
    public static final int PARAMETER_PORT = 4518;
    public static final int CONTENT_PORT = 6318;
    public static final int ORGANISATION_PORT = 7218;

    private final Identity identity;
    private final Records parameters = new Records();
    private final Areas content = new Areas();
    private final Organisations organisation = new Organisations();
    private final Map<Integer, Endpoint> endpoints = new HashMap<>();

    /**
     * @param out where the one-time codes are printed
     */
    public ServiceStandIn(Consumer<String> out) {
        this.identity = new Identity(out);
        // The areas of the organisation and content services, each with what it answers itself;
        // what none answers is stored and answered as given.
        // organisations, their details and people:
        organisation.add(new People(organisation, identity, parameters));
        // workspaces, bundles, deliverables and warehouses:
        organisation.add(new Catalogue(organisation));
        content.add(new Contents(content));

        // purchasing, sales point, customers and reservations:
        organisation.add(new Trade(organisation));

        // cash flow, reports, timesheet, import and export:
        organisation.add(new Reports(organisation));

        // The parameter service names the organisation service here.
        addProperty("org.service.current", HOST);
    }

    public void start() throws Exception {
        ServiceKey key = ServiceKey.load();
        for (Map.Entry<Integer, Service> service : Map.of(IDENTITY_PORT, identity, PARAMETER_PORT, parameters,
                CONTENT_PORT, content, ORGANISATION_PORT, organisation).entrySet()) {
            Endpoint endpoint = new Endpoint("service-" + service.getKey(),
                    new InetSocketAddress(HOST, service.getKey()), identity, key, service.getValue());
            endpoint.start();
            endpoints.put(service.getKey(), endpoint);
        }
    }

    /**
     * Whether the user opened a call to the identity, parameter and content services since the
     * given time, that is, whether a client that (re)started then can send its requests now.
     */
    public boolean linkedSince(long userId, long since) {
        return Stream.of(IDENTITY_PORT, PARAMETER_PORT, CONTENT_PORT).allMatch(port -> linkedSince(userId, since, port));
    }

    /**
     * Whether the user opened a call to the service on this port since the given time.
     */
    public boolean linkedSince(long userId, long since, int port) {
        return endpoints.containsKey(port) && endpoints.get(port).linkedSince(userId, since);
    }

    public void stop() {
        endpoints.values().forEach(Endpoint::stop);
        endpoints.clear();
    }

    /**
     * Stores a property in the parameter service, as an admin would.
     */
    public Property addProperty(String key, String value) {
        Property property = new Property();
        property.setKey(key);
        property.setValue(value);
        return (Property) parameters.create(Identity.ANONYMOUS, property);
    }

    public static void main(String[] args) throws Exception {
        ServiceStandIn standIn = new ServiceStandIn(System.out::println);
        for (String arg : args) {
            String[] property = arg.split("=", 2);
            standIn.addProperty(property[0], property.length > 1 ? property[1] : "");
        }
        standIn.start();
        System.out.println("Services of 003_zalvotor listen on " + HOST + " (UDP " + IDENTITY_PORT + ", "
                + PARAMETER_PORT + ", " + CONTENT_PORT + ", " + ORGANISATION_PORT + "); Ctrl+C stops them.");
        Thread.currentThread().join();
    }
}
