/*
 * vSphere API stand-in: a plain replacement for VMware vCenter Server and ESXi, which can't run here.
 * It is not VMware's server. It serves HTTPS on the loopback address, with a self-signed key that it
 * makes when it starts, and answers only the vSphere SOAP calls that vsam's collector makes
 * (RetrieveServiceContent, Login, RetrieveProperties, QueryAssignedLicenses, Logout), from an
 * inventory file and the request alone.
 *
 * Start: java stubs/vsphere/VSphereStandIn.java INVENTORY PORT
 * The inventories beside it: stubs/vcenter-inventory.xml, stubs/esxi-inventory.xml
 */
package vsphere;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VSphereStandIn {
    private static final Pattern SESSION_COOKIE = Pattern.compile("vmware_soap_session=\"?([^\";]+)");

    private final Element inventory;
    /* session id -> logged in */
    private final Map<String, Boolean> sessions = new ConcurrentHashMap<>();

    private VSphereStandIn(Element inventory) {
        this.inventory = inventory;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("vSphere stand-in serving " + args[0] + " at https://localhost:"
                + server.getAddress().getPort() + "/sdk");
    }

    /** Starts serving the inventory on the port (0: a free one); the server's address tells which. */
    public static HttpsServer start(Path inventoryFile, int port) throws Exception {
        VSphereStandIn standIn;
        try (InputStream in = Files.newInputStream(inventoryFile)) {
            standIn = new VSphereStandIn(parse(in));
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/sdk", standIn::handle);
        server.start();
        return server;
    }

    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("vsphere-stand-in", ".p12");
        store.delete();
        char[] password = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(password))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed to make the key of the stand-in");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keyStore.load(in, password);
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String session = null;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher matcher = SESSION_COOKIE.matcher(cookie == null ? "" : cookie);
        if (matcher.find()) {
            session = matcher.group(1);
        } else {
            // like vCenter, every new client gets a session cookie that Login then authenticates
            session = UUID.randomUUID().toString();
            exchange.getResponseHeaders().add("Set-Cookie", "vmware_soap_session=\"" + session + "\"; Path=/; HttpOnly; Secure");
        }
        int status = 200;
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            Element envelope = parse(in);
            body = answer(elements(elements(envelope).get(0)).get(0), session);
        } catch (Fault fault) {
            status = 500;
            body = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + escape(fault.getMessage())
                    + "</faultstring><detail><" + fault.type + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + fault.type
                    + "\"></" + fault.type + "Fault></detail></soapenv:Fault>";
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] response = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
                + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>"
                + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private String answer(Element call, String session) throws Fault {
        String method = call.getTagName();
        if (method.equals("RetrieveServiceContent")) {
            return response(method, "<returnval>" + inner(child(inventory, "ServiceContent")) + "</returnval>");
        }
        if (method.equals("Login")) {
            String userName = text(call, "userName");
            // Only the one user name and password held as attributes of the inventory root are
            // accepted, whereas a real vCenter Server or ESXi host checks them against its own
            // user accounts.
            if (!userName.equals(inventory.getAttribute("userName"))
                    || !text(call, "password").equals(inventory.getAttribute("password"))) {
                throw new Fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
            }
            sessions.put(session, true);
            String now = Instant.now().toString();
            return response(method, "<returnval><key>" + session + "</key><userName>" + escape(userName)
                    + "</userName><fullName>" + escape(userName) + "</fullName><loginTime>" + now
                    + "</loginTime><lastActiveTime>" + now + "</lastActiveTime><locale>en</locale>"
                    + "<messageLocale>en</messageLocale></returnval>");
        }
        // Sessions stay in memory until Logout and never time out here, while vCenter ends
        // sessions that stay idle.
        if (!Boolean.TRUE.equals(sessions.get(session))) {
            throw new Fault("NotAuthenticated", "The session is not authenticated.");
        }
        if (method.equals("Logout")) {
            sessions.remove(session);
            return response(method, "");
        }
        if (method.equals("RetrieveProperties")) {
            return response(method, retrieveProperties(call));
        }
        if (method.equals("QueryAssignedLicenses")) {
            return response(method, queryAssignedLicenses(call));
        }
        throw new Fault("NotImplemented", "The vSphere stand-in does not answer " + method + ".");
    }

    private String retrieveProperties(Element call) {
        StringBuilder result = new StringBuilder();
        for (Element spec : children(call, "specSet")) {
            Map<String, List<String>> pathsByType = new HashMap<>();
            for (Element propSpec : children(spec, "propSet")) {
                List<String> paths = new ArrayList<>();
                for (Element path : children(propSpec, "pathSet")) {
                    paths.add(path.getTextContent().trim());
                }
                pathsByType.put(text(propSpec, "type"), paths);
            }
            for (Element objectSpec : children(spec, "objectSet")) {
                Element obj = child(objectSpec, "obj");
                // a traversal from the root folder reaches every object of the inventory
                boolean traverse = !children(objectSpec, "selectSet").isEmpty();
                for (Element object : children(inventory, "object")) {
                    String type = object.getAttribute("type");
                    String id = object.getAttribute("id");
                    boolean selected = traverse || (type.equals(obj.getAttribute("type"))
                            && id.equals(obj.getTextContent().trim()));
                    if (!selected || !pathsByType.containsKey(type)) {
                        continue;
                    }
                    result.append("<returnval><obj type=\"").append(type).append("\">").append(id).append("</obj>");
                    for (String path : pathsByType.get(type)) {
                        Element value = object;
                        for (String name : path.split("\\.")) {
                            value = value == null ? null : child(value, name);
                        }
                        if (value != null) {
                            result.append("<propSet><name>").append(path).append("</name>")
                                    .append(xml(value, "val")).append("</propSet>");
                        }
                    }
                    result.append("</returnval>");
                }
            }
        }
        return result.toString();
    }

    private String queryAssignedLicenses(Element call) {
        String entityId = text(call, "entityId");
        Map<String, Element> licenses = new HashMap<>();
        for (Element object : children(inventory, "object")) {
            Element licenseList = child(object, "licenses");
            if (licenseList != null) {
                for (Element license : elements(licenseList)) {
                    licenses.put(text(license, "licenseKey"), license);
                }
            }
        }
        StringBuilder result = new StringBuilder();
        for (Element object : children(inventory, "object")) {
            for (Element assignment : children(object, "assignment")) {
                if (!entityId.isEmpty() && !entityId.equals(text(assignment, "entityId"))) {
                    continue;
                }
                Element license = licenses.get(assignment.getAttribute("licenseKey"));
                result.append("<returnval>").append(inner(assignment))
                        .append(license == null ? "" : xml(license, "assignedLicense")).append("</returnval>");
            }
        }
        return result.toString();
    }

    private static String response(String method, String content) {
        return "<" + method + "Response xmlns=\"urn:vim25\">" + content + "</" + method + "Response>";
    }

    /** The element as XML under another tag name, its attributes (such as xsi:type) kept. */
    private static String xml(Element element, String tagName) {
        StringBuilder result = new StringBuilder("<").append(tagName);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if (!attribute.getNodeName().startsWith("xmlns")) {
                result.append(' ').append(attribute.getNodeName()).append("=\"")
                        .append(escape(attribute.getNodeValue())).append('"');
            }
        }
        return result.append('>').append(inner(element)).append("</").append(tagName).append('>').toString();
    }

    private static String inner(Element element) {
        List<Element> children = elements(element);
        if (children.isEmpty()) {
            return escape(element.getTextContent().trim());
        }
        StringBuilder result = new StringBuilder();
        for (Element child : children) {
            result.append(xml(child, child.getTagName()));
        }
        return result.toString();
    }

    private static Element parse(InputStream in) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    }

    private static List<Element> elements(Element parent) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static List<Element> children(Element parent, String tagName) {
        List<Element> result = new ArrayList<>();
        for (Element element : elements(parent)) {
            if (element.getTagName().equals(tagName)) {
                result.add(element);
            }
        }
        return result;
    }

    private static Element child(Element parent, String tagName) {
        List<Element> found = children(parent, tagName);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element parent, String tagName) {
        Element element = child(parent, tagName);
        return element == null ? "" : element.getTextContent().trim();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static class Fault extends Exception {
        private final String type;

        Fault(String type, String message) {
            super(message);
            this.type = type;
        }
    }
}
