/*
 * Stand-in for the light gateway, a device that commands the lights. It runs the project's own
 * LongTooth library as a second node, next to the register service stand-in, all on loopback, and
 * answers the gateway services DeviceManager calls from an in-memory model of a few lights,
 * seeded from stubs/gateway/fixture.xml.
 *
 * Run: java -cp <test class path> stubs.gateway.LightGateway [fixture]
 * It prints "register port: N" and "gateway id: ID", then serves until it is stopped.
 */
package stubs.gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import xpod.longtooth.LongTooth;
import xpod.longtooth.LongToothEvent;
import xpod.longtooth.LongToothTunnel;

public class LightGateway {

    static final String ERROR = "<error></error>";
    static final List<String> SERVICES = Arrays.asList("GetDevices", "GetUpdateDeviceCache",
            "SetAllowNewDevices", "GetDevicesByRoom", "GetDevicesByGroup", "GetUpdateSingleDeviceCache",
            "SetMibVar", "SetMibVarByGroup", "SetBatchMibVar", "SetBatchMibVarByGroup");

    /** The model: the fixture document, changed in place by the calls. */
    final Document model;
    /** The node that called last; gateway notifications go to it. */
    volatile String appId = null;

    LightGateway(File fixture) throws Exception {
        model = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fixture);
    }

    public static void main(String[] args) throws Exception {
        LightGateway gateway = new LightGateway(new File(args.length > 0 ? args[0] : "stubs/gateway/fixture.xml"));
        RegisterService register = new RegisterService();
        register.start();
        System.out.println("register port: " + register.getPort());

        CountDownLatch activated = new CountDownLatch(1);
        LongTooth.setRegisterHost("127.0.0.1", register.getPort());
        LongTooth.start(new GatewayContext("light-gateway-stand-in"), 888, 6, "gateway",
                (code, source, arg, data, attachment) -> {
                    if (code == LongToothEvent.EVENT_LONGTOOTH_ACTIVATED) {
                        activated.countDown();
                    } else if (code == LongToothEvent.EVENT_LONGTOOTH_BROADCAST) {
                        System.out.println("broadcast from " + source + ": " + new String(data, StandardCharsets.UTF_8));
                    }
                });
        activated.await();
        for (String service : SERVICES) {
            LongTooth.addService(service, (tunnel, source, name, type, params) -> gateway.serve(tunnel, source, name, params));
        }
        System.out.println("gateway id: " + LongTooth.getId());
    }

    /** Reads the whole request, answers it from the model and streams the reply back. */
    void serve(LongToothTunnel tunnel, String source, String service, byte[] params) {
        appId = source;
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        if (params != null) {
            request.write(params, 0, params.length);
        }
        byte[] buf = new byte[4096];
        for (int c = 0; c > -1; ) {
            c = tunnel.receive(buf, 0, buf.length);
            if (c > 0) {
                request.write(buf, 0, c);
            }
        }
        String reply;
        try {
            synchronized (this) {
                reply = answer(service, request.toString(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = ERROR;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        LongTooth.respond(tunnel, LongToothTunnel.LT_STREAM, (String) null, null);
        for (int sent = 0, c = 0; sent < out.length && c > -1; ) {
            c = tunnel.send(out, sent, out.length - sent);
            sent += Math.max(c, 0);
        }
        tunnel.send(null, 0, -1);
    }

    String answer(String service, String request) throws Exception {
        switch (service) {
            case "GetDevices":
                return devices(children(model.getDocumentElement(), "device"), false);
            case "GetUpdateDeviceCache":
                return devices(children(model.getDocumentElement(), "device"), true);
            case "SetAllowNewDevices": {
                // the grey-listed lights are let in
                Element grey = child(model.getDocumentElement(), "grey_list");
                for (Element device : children(grey, "device")) {
                    model.getDocumentElement().insertBefore(device, grey);
                }
                return "200";
            }
            case "GetDevicesByRoom":
            case "GetDevicesByGroup": {
                boolean byRoom = service.endsWith("Room");
                String id = text(parse(request), byRoom ? "room" : "group");
                List<Element> found = new ArrayList<>();
                for (Element device : children(model.getDocumentElement(), "device")) {
                    String value = var(device, "_setting", byRoom ? "Room" : "Group");
                    if (byRoom ? value.equals(id) : Arrays.asList(value.split(",")).contains(id)) {
                        found.add(device);
                    }
                }
                return devices(found, false);
            }
            case "GetUpdateSingleDeviceCache": {
                Element device = device(text(parse(request), "device"));
                return device == null ? ERROR : xml(device);
            }
            case "SetMibVar":
            case "SetMibVarByGroup":
            case "SetBatchMibVar":
            case "SetBatchMibVarByGroup": {
                Element root = parse(request);
                for (Element command : root.getTagName().equals("command") ? Arrays.asList(root) : children(root, "command")) {
                    apply(command);
                }
                return "200";
            }
            default:
                return ERROR;
        }
    }

    /**
     * Writes one MIB variable on its target: one light, a group's lights, or every light when the
     * device is empty. Groups/AddGroup and Groups/RemoveGroup change the light's group list, and
     * the calling app is told through its NotifyChanges service.
     */
    void apply(Element command) {
        String group = text(command, "group");
        String deviceId = text(command, "device");
        String mib = text(command, "mib");
        String name = text(command, "var");
        String val = text(command, "val");
        for (Element device : children(model.getDocumentElement(), "device")) {
            boolean hit = group.length() > 0
                    ? Arrays.asList(var(device, "_setting", "Group").split(",")).contains(group)
                    : deviceId.length() == 0 || deviceId.equals(device.getAttribute("id"));
            if (!hit) {
                continue;
            }
            if (mib.equals("Groups")) {
                List<String> groups = new ArrayList<>();
                for (String g : var(device, "_setting", "Group").split(",")) {
                    if (g.length() > 0 && !g.equals(val)) {
                        groups.add(g);
                    }
                }
                if (name.equals("AddGroup")) {
                    groups.add(val);
                }
                setVar(device, "_setting", "Group", String.join(",", groups));
                notifyApp("<command><device>" + device.getAttribute("id") + "</device><mib>Groups</mib><var>"
                        + name + "</var><val>" + val + "</val></command>");
            } else {
                setVar(device, mib, name, val);
            }
        }
    }

    /** Asks the app's NotifyChanges service; its answer is printed. */
    void notifyApp(String message) {
        if (appId == null) {
            return;
        }
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        LongTooth.request(appId, "NotifyChanges", LongToothTunnel.LT_ARGUMENTS, bytes, 0, bytes.length, null,
                (tunnel, source, service, type, params, attachment) ->
                        System.out.println("NotifyChanges answered: " + (params == null ? "" : new String(params, StandardCharsets.UTF_8))));
    }

    String devices(List<Element> devices, boolean withGreyList) throws Exception {
        StringBuilder sb = new StringBuilder("<device_collection");
        if (withGreyList) {
            sb.append(" grey_list_devices=\"")
                    .append(children(child(model.getDocumentElement(), "grey_list"), "device").size()).append('"');
        }
        sb.append('>');
        for (Element device : devices) {
            sb.append(xml(device));
        }
        return sb.append("</device_collection>").toString();
    }

    Element device(String id) {
        for (Element device : children(model.getDocumentElement(), "device")) {
            if (device.getAttribute("id").equals(id)) {
                return device;
            }
        }
        return null;
    }

    static String var(Element device, String mib, String name) {
        for (Element m : children(device, "mib")) {
            for (Element v : children(m, "var")) {
                if (m.getAttribute("name").equals(mib) && v.getAttribute("name").equals(name)) {
                    return v.getTextContent();
                }
            }
        }
        return "";
    }

    static void setVar(Element device, String mib, String name, String value) {
        Element m = null;
        for (Element e : children(device, "mib")) {
            if (e.getAttribute("name").equals(mib)) {
                m = e;
            }
        }
        if (m == null) {
            m = (Element) device.appendChild(device.getOwnerDocument().createElement("mib"));
            m.setAttribute("name", mib);
        }
        for (Element v : children(m, "var")) {
            if (v.getAttribute("name").equals(name)) {
                v.setTextContent(value);
                return;
            }
        }
        Element v = (Element) m.appendChild(device.getOwnerDocument().createElement("var"));
        v.setAttribute("name", name);
        v.setTextContent(value);
    }

    static Element parse(String request) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Element child(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The text of the first child element with that tag, or "". */
    static String text(Element parent, String tag) {
        Element e = child(parent, tag);
        return e == null ? "" : e.getTextContent();
    }

    static String xml(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString().replaceAll(">\\s+<", "><");
    }
}
