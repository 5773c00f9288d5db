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

/**
 * Serves a light model held as an XML DOM parsed from the fixture: main starts a RegisterService,
 * points LongTooth at it on loopback, starts a node and waits for its activated event, then adds
 * each name in SERVICES before printing the node's id. Each call goes through serve, which
 * collects the request until receive returns a negative count, then calls answer under the
 * object's lock so that calls change the model one at a time. answer picks a branch by service
 * name and reads or edits the DOM through the helpers; an exception becomes ERROR. Group changes
 * in apply call back the last caller's NotifyChanges service.
 */
public class LightGateway {

    static final String ERROR = "<error></error>";
    static final List<String> SERVICES = Arrays.asList("GetDevices", "GetUpdateDeviceCache",
            "SetAllowNewDevices", "GetDevicesByRoom", "GetDevicesByGroup", "GetUpdateSingleDeviceCache",
            "SetMibVar", "SetMibVarByGroup", "SetBatchMibVar", "SetBatchMibVarByGroup",
            "GetRooms", "SetRoom", "DeleteRoom", "GetGroups", "SetGroup", "DeleteGroup",
            "GetScenes", "SetScene", "DeleteScene",
            "GetExternalSceneTriggers", "SetExternalSceneTrigger", "DeleteExternalSceneTrigger",
            "LoginUser", "GetUser", "GetUsers", "AddUser", "SetUser", "DeleteUser", "GetWifis", "SetWifi",
            "GetPrograms", "SetProgram", "DeleteProgram", "cmd", "AllowAddDevice", "RefreshCache", "SetTime");

    /** The model: the fixture document, changed in place by the calls. */
    final Document model;
    /** The node that called last; gateway notifications go to it. */
    volatile String appId = null;
    /** The user of the last successful LoginUser. */
    Element loggedIn = null;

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
            case "GetRooms":
                return list("rooms", "room");
            case "GetGroups":
                return list("groups", "group");
            case "GetScenes":
                return list("scenes", "scene");
            case "GetExternalSceneTriggers":
                return list("external_scene_triggers", "external_scene_trigger");
            case "GetUsers":
                return list("users", "user");
            case "GetWifis":
                return list("wifis", "wifi");
            case "GetPrograms":
                return list("programs", "program");
            case "SetRoom":
                return store("rooms", "room", parse(request));
            case "SetScene":
                return store("scenes", "scene", parse(request));
            case "SetExternalSceneTrigger":
                return store("external_scene_triggers", "external_scene_trigger", parse(request));
            case "SetGroup": {
                // the group's own commands (Groups/AddGroup, Groups/RemoveGroup) go to its lights
                Element command = parse(request);
                Element commands = child(command, "command_collection");
                if (commands != null) {
                    command.removeChild(commands);
                    for (Element c : children(commands, "command")) {
                        apply(c);
                    }
                }
                return store("groups", "group", command);
            }
            case "DeleteRoom":
                return delete("rooms", "room", parse(request));
            case "DeleteGroup":
                return delete("groups", "group", parse(request));
            case "DeleteScene":
                return delete("scenes", "scene", parse(request));
            case "DeleteExternalSceneTrigger":
                return delete("external_scene_triggers", "external_scene_trigger", parse(request));
            case "LoginUser": {
                Element user = user(parse(request));
                boolean known = user != null && text(user, "password").equals(text(parse(request), "password"));
                loggedIn = known ? user : loggedIn;
                return known ? "200" : "500";
            }
            case "GetUser":
                return loggedIn == null ? "500" : xml(loggedIn);
            case "AddUser": {
                Element user = parse(request);
                if (user(user) != null) {
                    return "500";
                }
                child(model.getDocumentElement(), "users").appendChild(model.importNode(user, true));
                return "200";
            }
            case "SetUser":
            case "DeleteUser": {
                Element sent = parse(request);
                Element user = user(sent);
                if (user == null) {
                    return "500";
                }
                if (service.equals("SetUser")) {
                    user.getParentNode().replaceChild(model.importNode(sent, true), user);
                } else {
                    user.getParentNode().removeChild(user);
                }
                return "200";
            }
            case "SetWifi": {
                // the network the gateway is to join, with its password
                Element sent = parse(request);
                for (Element wifi : children(child(model.getDocumentElement(), "wifis"), "wifi")) {
                    if (text(wifi, "ssid").equals(text(sent, "ssid"))) {
                        child(wifi, "password").setTextContent(text(sent, "password"));
                        return "200";
                    }
                }
                return ERROR;
            }
            case "SetProgram": {
                Element sent = parse(request);
                deleteProgram(text(sent, "name"));
                Element program = model.createElement("program");
                for (Element e : children(sent, "*")) {
                    program.appendChild(model.importNode(e, true));
                }
                child(model.getDocumentElement(), "programs").appendChild(program);
                return "200";
            }
            case "DeleteProgram":
                return deleteProgram(text(parse(request), "name")) ? "200" : "500";
            case "cmd":
                if (!request.equals("rm /root/program.xml")) {
                    return "500";
                }
                for (Element program : children(child(model.getDocumentElement(), "programs"), "program")) {
                    program.getParentNode().removeChild(program);
                }
                return "200";
            case "AllowAddDevice":
                // lights may join for the seconds given
                model.getDocumentElement().setAttribute("allow_add_device", request);
                return "200";
            case "RefreshCache":
                return "200";
            case "SetTime":
                if (!request.matches("\\d{4}\\.\\d{2}\\.\\d{2}-\\d{2}:\\d{2}:\\d{2}")) {
                    return "500";
                }
                model.getDocumentElement().setAttribute("time", request);
                return "200";
            default:
                return ERROR;
        }
    }

    /** A list of the model's items, under one root so that it parses as one document. */
    String list(String container, String tag) throws Exception {
        StringBuilder sb = new StringBuilder("<" + tag + "_collection>");
        for (Element item : children(child(model.getDocumentElement(), container), tag)) {
            sb.append(xml(item));
        }
        return sb.append("</" + tag + "_collection>").toString();
    }

    /**
     * Stores the item a Set call sends: &lt;command&gt;&lt;tag&gt;id&lt;/tag&gt; then its fields. An empty id
     * makes a new item with a new id; the reply is the item's id.
     */
    String store(String container, String tag, Element command) {
        Element items = child(model.getDocumentElement(), container);
        String id = text(command, tag);
        if (id.length() == 0) {
            int max = 0;
            for (Element item : children(items, tag)) {
                max = Math.max(max, Integer.parseInt(item.getAttribute("id"), 16));
            }
            id = String.format("%04x", max + 1);
        }
        Element item = model.createElement(tag);
        item.setAttribute("id", id);
        for (Element field : children(command, "*")) {
            if (!field.getTagName().equals(tag)) {
                item.appendChild(model.importNode(field, true));
            }
        }
        Element old = find(items, tag, id);
        if (old != null) {
            items.replaceChild(item, old);
        } else {
            items.appendChild(item);
        }
        return id;
    }

    String delete(String container, String tag, Element command) {
        Element items = child(model.getDocumentElement(), container);
        Element item = find(items, tag, text(command, tag));
        if (item == null) {
            return "500";
        }
        items.removeChild(item);
        return "200";
    }

    static Element find(Element items, String tag, String id) {
        for (Element item : children(items, tag)) {
            if (item.getAttribute("id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** The model's user with the sent user's name. */
    Element user(Element sent) {
        for (Element user : children(child(model.getDocumentElement(), "users"), "user")) {
            if (text(user, "name").equals(text(sent, "name"))) {
                return user;
            }
        }
        return null;
    }

    boolean deleteProgram(String name) {
        for (Element program : children(child(model.getDocumentElement(), "programs"), "program")) {
            if (text(program, "name").equals(name)) {
                program.getParentNode().removeChild(program);
                return true;
            }
        }
        return false;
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
            if (n instanceof Element && (tag.equals("*") || ((Element) n).getTagName().equals(tag))) {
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
