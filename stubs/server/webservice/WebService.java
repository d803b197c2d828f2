// Stand-in for the app's PHP web service (Constants.BASE_URL, .../webservices3/), which can't be had here.
// A small working replacement on NanoHTTPD and org.json: every path under /webservices3/ is served from the
// data in data.json beside this class (loaded fresh for each instance), and what one call changes shows in the
// lists that later calls read. Run: java webservice.WebService [port]  (127.0.0.1, default port 8084).
package webservice;

import fi.iki.elonen.NanoHTTPD;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;

public class WebService extends NanoHTTPD {

    /** Roles whose open-ticket list is a bare array (as Home.parseJsonResult reads it). */
    private static final Set<String> ARRAY_ROLES = Set.of("Volvo Team", "Technician", "HO", "RM", "GM");
    /** dealerUpdated.php fields (IssueDetailFragment.updateTicket) -> ticket keys (those the screens read). */
    private static final String[][] DEALER_CF = {{"cf_1029", "followuptype"}, {"cf_1035", "servicequotationnumber"},
            {"cf_1037", "servicequotationamount"}, {"cf_1031", "partsquotationnumber"}, {"cf_1033", "partsquotationamount"},
            {"cf_1067", "followupremarks"}, {"solution", "remarks"}, {"cf_1065", "alternatecontactnumber"}, {"cf_1049", "warranty"},
            {"cf_1097", "technicianbranch"}, {"cf_1061", "techniciancontactnNumber"}, {"cf_1077", "tcllevel"},
            {"cf_1063", "supporttechnician"}, {"cf_1069", "instructionstotechnician"}, {"cf_1073", "dateofcommissioning"},
            {"cf_1071", "warrantyclaimamount"}, {"cf_1059", "technician"}, {"cf_1043", "functiongroup", "functionsgroup"},
            {"cf_1045", "defectcode", "defectcodes"}, {"cf_1047", "workordernumber"}, {"cf_1051", "promisedtovisitdate"},
            {"cf_1053", "promisedtovisittime"}, {"cf_1055", "promiseclosuredate"}, {"cf_1057", "promiseclosuretime"}};
    /** customerNewTicket.php fields (RaiseTicketFragment.createTicket) -> ticket keys. */
    private static final String[][] NEW_CF = {{"cf_949", "serialnumber"}, {"cf_951", "customertype"}, {"cf_955", "customercontactnumber"},
            {"cf_959", "customeremail"}, {"cf_963", "sitecontactperson"}, {"cf_967", "sitecontactpersonnumber"}, {"cf_953", "product"},
            {"cf_957", "model"}, {"cf_965", "callername"}, {"cf_969", "callernumber"}, {"cf_985", "callsource"}, {"priority", "priority"},
            {"cf_902", "ticketstatus"}, {"cf_973", "callnature"}, {"cf_975", "csatype"}, {"cf_1075", "hmr"}, {"cf_1077", "calltime"},
            {"cf_995", "address"}, {"cf_997", "country"}, {"cf_999", "state"}, {"cf_1001", "district"}, {"cf_1003", "branch"},
            {"cf_1005", "dealer"}, {"cf_1007", "dealercontactpersonname"}, {"cf_1009", "dealercontactpersonnumber"},
            {"cf_1011", "machinestatus"}, {"cf_961", "modeltype"}, {"cf_1013", "machinesiterelocated"}, {"cf_1015", "relocatedcountry"},
            {"cf_1017", "relocatedstate"}, {"cf_1019", "relocateddistrict"}, {"cf_1021", "relocatedbranch"}, {"cf_1023", "relocateddealer"},
            {"cf_1025", "relocatedcontactpersonname"}, {"cf_1027", "relocatedcontactpersonnumber"}, {"description", "description"}};
    private static final Comparator<JSONObject> NEWEST = Comparator.<JSONObject, String>comparing(t -> t.optString("cretedate"))
            .thenComparing(t -> Integer.parseInt(t.optString("ticketid"))).reversed();

    private final JSONObject db;
    private final List<JSONObject> tickets = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>(); // user_id -> session_key
    private int offlineUpdates;

    public WebService(int port) {
        super("127.0.0.1", port);
        try (InputStream in = WebService.class.getResourceAsStream("data.json")) {
            db = new JSONObject(new String(Objects.requireNonNull(in, "data.json not on the class path").readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JSONObject t : objs(db.getJSONArray("tickets"))) tickets.add(fill(t));
        JSONObject g = db.getJSONObject("generate");
        JSONArray status = g.getJSONArray("machinestatus");
        for (int i = 0; i < g.getInt("count"); i++) {
            JSONObject t = new JSONObject(g.getJSONObject("ticket").toString());
            t.put("ticketid", nextId()).put("machinestatus", status.getString(i % status.length()))
                    .put("cretedate", LocalDate.parse(g.getString("firstdate")).plusDays((long) i * g.getInt("daysapart")).toString())
                    .put("description", t.getString("description") + " " + (i + 1));
            tickets.add(fill(t));
        }
    }

    public static void main(String[] args) throws IOException {
        WebService ws = new WebService(args.length > 0 ? Integer.parseInt(args[0]) : 8084);
        ws.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false); // a non-daemon thread: runs until killed
        System.out.println("Web service stand-in listening on http://127.0.0.1:" + ws.getListeningPort() + "/webservices3/");
    }

    /** Test helper: a copy of the ticket's current state (staff keys), or null. */
    public synchronized JSONObject ticket(String ticketid) {
        JSONObject t = find(ticketid);
        return t == null ? null : new JSONObject(t.toString());
    }

    /** Test helper: how many queued technician updates offlineTechnicianUpdated.php has applied. */
    public synchronized int offlineUpdates() {
        return offlineUpdates;
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Fail extends RuntimeException {
        Fail(String error) { super(error, null, false, false); }
    }

    @Override
    public synchronized Response serve(IHTTPSession s) {
        String uri = s.getUri();
        if (!uri.startsWith("/webservices3/")) return json(Response.Status.NOT_FOUND, failure("No such service"));
        try {
            JSONObject p = new JSONObject();
            for (Map.Entry<String, List<String>> e : s.getParameters().entrySet()) { // query: a raw JSON object, or plain parameters
                String v = e.getValue().isEmpty() || e.getValue().get(0) == null ? "" : e.getValue().get(0).trim();
                if (v.startsWith("{")) {
                    JSONObject o = new JSONObject(v);
                    for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                        String key = k.next();
                        p.put(key, o.get(key) instanceof String str ? norm(str) : o.get(key));
                    }
                } else p.put(e.getKey(), norm(v));
            }
            // the JSON body, read as UTF-8 (parseBody's "postData" would decode a body sent without a charset as ASCII)
            int length = Integer.parseInt(s.getHeaders().getOrDefault("content-length", "0").trim());
            String body = new String(s.getInputStream().readNBytes(length), StandardCharsets.UTF_8);
            if (!body.isBlank()) {
                Object b = new JSONTokener(body).nextValue();
                if (b instanceof JSONArray) p.put("updates", b);
                else if (b instanceof JSONObject o) for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                    String key = k.next();
                    p.put(key, o.get(key));
                }
            }
            String name = uri.substring(uri.lastIndexOf('/') + 1);
            if (name.equals("login.php")) return ok(login(p));
            if (name.equals("newReopenTicket.php")) return ok(customerReopen(p)); // the app sends no session here
            JSONObject u = auth(p);
            if (name.equals("reportPage.php")) return reportPage(u, p);
            if (u == null) throw new Fail("Unauthorized access");
            return switch (name) {
                case "logout.php" -> { sessions.remove(u.getString("user_id")); yield ok(new JSONObject().put("Message", "Logged out")); }
                case "openTicketList.php" -> ok(ARRAY_ROLES.contains(role(u)) ? list(u, p, this::open, t -> t) : dealerTickets(list(u, p, this::open, t -> t)));
                case "closeTicketList.php" -> ok(role(u).equals("Technician") ? list(u, p, closed(p), t -> t) : dealerTickets(list(u, p, closed(p), t -> t)));
                case "closedByDealerList.php" -> ok(list(u, p, closed(p), t -> t));
                case "reopenTicketList.php" -> ok(dealerTickets(list(u, p, this::reopened, t -> t)));
                case "openTicket.php" -> ok(customerList(list(u, p, this::open, this::cust)));
                case "closedTicket.php" -> ok(customerList(list(u, p, closed(p), this::cust)));
                case "reopenTicket.php" -> ok(customerList(list(u, p, this::reopened, this::cust)));
                case "ticketDetails.php" -> ok(new JSONArray().put(visible(u, p.optString("ticketid"))));
                case "technicianBranchlist.php" -> ok(new JSONObject().put("Technicianbranch", distinct(rows("technicians",
                        t -> t.optString("dealer").equalsIgnoreCase(p.optString("dealer"))), "branch")));
                case "technicianLists.php" -> ok(new JSONObject().put("Technician", technicians(p.optString("branch"), false)));
                case "supportTechnicianList.php" -> ok(new JSONObject().put("Technician", technicians(p.optString("branch"), true)));
                case "dealerUpdated.php" -> ok(new JSONArray().put(dealerUpdate(u, p)));
                case "technicianupdate.php" -> ok(new JSONArray().put(technicianUpdate(u, p)));
                case "offlineTechnicianUpdated.php" -> ok(offline(u, p));
                case "happyCallingList.php", "customerHappyCallingList.php" -> ok(list(u, p, closed(p), this::happy));
                case "happyCallingupdated.php" -> ok(new JSONArray().put(happyCall(u, p)));
                case "customerMachine.php" -> json(Response.Status.OK, success(new JSONObject().put("List", machines(u)))
                        .put("Call", new JSONObject().put("Callnature", db.getJSONArray("callnatures"))));
                case "customerNewTicket.php" -> ok(newTicket(u, p));
                case "stateList.php" -> ok(new JSONObject().put("statesList", rename(distinct(rows("branches", b -> true), "state"), "state", "statename")));
                case "districtList.php" -> ok(new JSONObject().put("district", rename(distinct(rows("branches", b -> same(b, p, "state")), "district"), "district", "districtname")));
                case "branchList.php" -> ok(new JSONObject().put("branchList", distinct(rows("branches", b -> same(b, p, "state") && same(b, p, "district")), "branch")));
                case "branchSelection.php" -> ok(new JSONObject().put("dealerInformation", branchDealers(p)));
                case "reportDealerList.php" -> ok(new JSONObject().put("reportDealerList", reportDealers(u)));
                case "reportBranchList.php" -> ok(new JSONObject().put("reportDealerList", distinct(rows("branches", b -> ownDealer(u, b.getString("dealer"))
                        && (any(p.optString("delaerlist")) || b.getString("dealer").equalsIgnoreCase(p.optString("delaerlist").trim()))), "branch")));
                case "customerReport.php", "cssReport.php", "financialReport.php", "serviceReport.php" -> ok(report(name, u, p));
                case "reportLists.php" -> json(Response.Status.OK, new JSONObject().put("Status", "Success").put("data", reportLinks(s, p)));
                default -> json(Response.Status.NOT_FOUND, failure("No such service"));
            };
        } catch (Fail f) {
            return json(Response.Status.OK, failure(f.getMessage()));
        } catch (Exception e) {
            return json(Response.Status.BAD_REQUEST, failure("Invalid request: " + e.getMessage()));
        }
    }

    private static String norm(String v) { return v.replace("%20", " "); } // some callers' values arrive still encoded

    private static JSONObject failure(String error) {
        return new JSONObject().put("Status", "Failure").put("Data", new JSONObject().put("Error", error));
    }

    private static JSONObject success(Object data) { return new JSONObject().put("Status", "Success").put("Data", data); }

    private static Response ok(Object data) { return json(Response.Status.OK, success(data)); }

    private static Response json(Response.Status status, JSONObject reply) {
        return newFixedLengthResponse(status, "application/json", reply.toString());
    }

    // ---------------------------------------------------------------- users and sessions

    private JSONObject login(JSONObject p) {
        for (JSONObject u : objs(db.getJSONArray("users"))) {
            if (u.getString("username").equalsIgnoreCase(p.optString("username").trim()) && u.getString("accesskey").equals(p.optString("accesskey"))) {
                String key = UUID.randomUUID().toString().replace("-", "");
                sessions.put(u.getString("user_id"), key);
                JSONObject d = new JSONObject().put("roleName", role(u)).put("session_key", key).put("user_id", u.getString("user_id"))
                        .put("first_name", u.getString("first_name")).put("last_name", u.getString("last_name"));
                return d.putOpt("customerDetail", u.optJSONObject("customerDetail"));
            }
        }
        throw new Fail("Invalid username or password");
    }

    /** The user whose userId/userid and sessionkey match a live session (the offline queue may carry them in its entries). */
    private JSONObject auth(JSONObject p) {
        JSONObject a = p;
        JSONArray ups = updates(p);
        if (!p.has("sessionkey") && ups != null && ups.optJSONObject(0) != null) a = ups.getJSONObject(0);
        String uid = a.optString("userId", a.optString("userid"));
        String key = sessions.get(uid);
        return key != null && key.equals(a.optString("sessionkey")) ? user(uid) : null;
    }

    private JSONObject user(String id) {
        for (JSONObject u : objs(db.getJSONArray("users"))) if (u.getString("user_id").equals(id)) return u;
        return null;
    }

    private static JSONArray machines(JSONObject u) {
        return u.optJSONArray("machines") != null ? u.optJSONArray("machines") : new JSONArray();
    }

    private static String role(JSONObject u) { return u.getString("roleName"); }

    private static String fullName(JSONObject u) { return u.getString("first_name") + " " + u.getString("last_name"); }

    /** Dealer staff see their dealer's tickets, technicians those assigned to them, customers their own, head office all. */
    private boolean sees(JSONObject u, JSONObject t) {
        return switch (role(u)) {
            case "Customer" -> t.optString("customerid").equals(u.getString("user_id"));
            case "Technician" -> fullName(u).equals(t.optString("technician")) || fullName(u).equals(t.optString("supporttechnician"));
            default -> !u.has("dealer") || u.getString("dealer").equals(owner(t));
        };
    }

    // ---------------------------------------------------------------- tickets

    private static boolean relocated(JSONObject t) { return "1".equals(t.optString("machinesiterelocated")); }

    /** The dealer that handles the ticket: the relocated site's dealer when the machine was moved. */
    private static String owner(JSONObject t) { return t.optString(relocated(t) ? "relocateddealer" : "dealer"); }

    private static String branchOf(JSONObject t) { return t.optString(relocated(t) ? "relocatedbranch" : "branch"); }

    private boolean open(JSONObject t) { return t.optString("ticketstatus").equalsIgnoreCase("Open"); }

    private boolean reopened(JSONObject t) { return open(t) && "1".equals(t.optString("reopened")); }

    /** Closed tickets, narrowed by `flag` ("closed", "closed by dealer", "closed by volvo"). */
    private Predicate<JSONObject> closed(JSONObject p) {
        String flag = p.optString("flag").trim().toLowerCase();
        return t -> t.optString("ticketstatus").equalsIgnoreCase("Closed")
                && (flag.isEmpty() || flag.equals("closed") || flag.equalsIgnoreCase(t.optString("followuptype")));
    }

    private JSONObject find(String id) {
        for (JSONObject t : tickets) if (t.optString("ticketid").equals(id)) return t;
        return null;
    }

    private JSONObject visible(JSONObject u, String id) {
        JSONObject t = find(id);
        if (t == null || !sees(u, t)) throw new Fail("No record found");
        return t;
    }

    private String nextId() {
        int max = 0;
        for (JSONObject t : tickets) max = Math.max(max, Integer.parseInt(t.getString("ticketid")));
        return String.valueOf(max + 1);
    }

    /** The user's tickets of one kind, filtered by machinestatus and from/to dates, newest first, 10 a page when `page` is given. */
    private JSONArray list(JSONObject u, JSONObject p, Predicate<JSONObject> kind, Function<JSONObject, JSONObject> view) {
        String ms = p.optString("machinestatus").trim(), from = day(p.optString("fromdate")), to = day(p.optString("todate"));
        List<JSONObject> out = tickets.stream().filter(t -> sees(u, t) && kind.test(t)
                && (ms.isEmpty() || ms.equalsIgnoreCase(t.optString("machinestatus")))
                && (from.isEmpty() || t.optString("cretedate").compareTo(from) >= 0)
                && (to.isEmpty() || t.optString("cretedate").compareTo(to) <= 0)).sorted(NEWEST).toList();
        if (p.has("page")) {
            int first = Math.min(out.size(), Math.max(0, p.optInt("page")) * 10);
            out = out.subList(first, Math.min(out.size(), first + 10));
        }
        JSONArray a = new JSONArray();
        out.forEach(t -> a.put(view.apply(t)));
        return a;
    }

    /** yyyy-MM-dd from yyyy-MM-dd or dd-MM-yyyy; "" when not given. */
    private static String day(String s) {
        s = s.trim();
        return s.matches("\\d{2}-\\d{2}-\\d{4}") ? s.substring(6) + "-" + s.substring(3, 5) + "-" + s.substring(0, 2) : s.equals("null") ? "" : s;
    }

    private static JSONObject dealerTickets(JSONArray a) { return new JSONObject().put("dealerTicket", a); }

    private static JSONObject customerList(JSONArray a) {
        return a.length() == 0 ? new JSONObject().put("Message", "No tickets found") : new JSONObject().put("List", a);
    }

    /** A ticket as the customer screens read it (their own key names beside the staff ones). */
    private JSONObject cust(JSONObject t) {
        String status = !open(t) ? "Close" : reopened(t) ? "Reopened" : "Open";
        return new JSONObject(t.toString()).put("ticketNo", t.optString("ticketnumber")).put("ticketStatus", status)
                .put("callNature", t.optString("callnature")).put("callMode", t.optString("callmode")).put("calldate", t.optString("cretedate"))
                .put("ticketclosedorreopenby", t.optString("closedorreopenedbyname")).put("ticketclosedorreopenrole", t.optString("closedorreopenedbyrole"))
                .put("techniciancontactnumber", t.optString("techniciancontactnNumber"));
    }

    /** A closed ticket as a happy-calling record (HappyCallingDetailsFragment, Adapter_HappyCalling_List). */
    private JSONObject happy(JSONObject t) {
        return pick(t, "ticketid", "customername", "customercontactnumber", "sitecontactpersonnumber", "product", "model", "serialnumber",
                "functiongroup", "defectcode", "country", "state", "district", "dealer", "branch", "machinestatus", "overallrate", "callstatus")
                .put("refrenceno", t.optString("ticketnumber")).put("sitecontactpersonname", t.optString("sitecontactperson"))
                .put("ticketdate", t.optString("cretedate")).put("ticketdetails", pick(t, "ticketnumber", "ticketstatus", "followuptype"));
    }

    private static JSONObject pick(JSONObject t, String... keys) {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, t.optString(k));
        return o;
    }

    private static void def(JSONObject t, String k, Object v) {
        if (t.optString(k).isEmpty() && v != null) t.put(k, v);
    }

    /** Completes a ticket: defaults, then what its customer, machine, dealer, relocated site and technician imply. */
    private JSONObject fill(JSONObject t) {
        JSONObject d = new JSONObject(db.getJSONObject("defaults").toString());
        for (Iterator<String> k = d.keys(); k.hasNext(); ) {
            String key = k.next();
            if (!t.has(key)) t.put(key, d.get(key));
        }
        def(t, "ticketnumber", "TKT" + (1000 + Integer.parseInt(t.getString("ticketid"))));
        JSONObject c = user(t.optString("customerid"));
        if (c != null && c.has("customerDetail")) {
            JSONObject cd = c.getJSONObject("customerDetail");
            def(t, "customername", cd.getString("customerName"));
            def(t, "customertype", cd.getString("segment"));
            def(t, "customercontactnumber", cd.getString("customerMobile"));
            def(t, "mobile_no", cd.getString("customerMobile"));
            def(t, "customeremail", cd.getString("email"));
            for (String k : new String[]{"sitecontactperson", "callername"}) def(t, k, cd.getString("contactPersonName"));
            for (String k : new String[]{"sitecontactpersonnumber", "callernumber"}) def(t, k, cd.getString("contactPersonMobile"));
            for (JSONObject m : objs(machines(c))) {
                if (!m.getString("serialnumber").equals(t.optString("serialnumber"))) continue;
                for (String k : new String[]{"product", "model", "hmr", "address", "state", "district", "branch", "dealer"}) def(t, k, m.getString(k));
                def(t, "modeltype", m.getString("machinetype"));
            }
        }
        JSONObject dl = row("dealers", "dealername", t.optString("dealer"));
        if (dl != null) {
            def(t, "dealercontactpersonname", dl.getString("contactpersonname"));
            def(t, "dealercontactpersonnumber", dl.getString("contactpersonnumber"));
        }
        JSONObject rb = row("branches", "branch", t.optString("relocatedbranch"));
        if (rb != null) {
            t.put("machinesiterelocated", "1");
            def(t, "relocatedcountry", "India");
            def(t, "relocatedstate", rb.getString("state"));
            def(t, "relocateddistrict", rb.getString("district"));
            def(t, "relocateddealer", rb.getString("dealer"));
        }
        JSONObject rd = row("dealers", "dealername", t.optString("relocateddealer"));
        if (relocated(t) && rd != null) {
            def(t, "relocatedcontactpersonname", rd.getString("contactpersonname"));
            def(t, "relocatedcontactpersonnumber", rd.getString("contactpersonnumber"));
        }
        JSONObject tech = row("technicians", "technicianname", t.optString("technician"));
        if (tech != null) {
            def(t, "technicianbranch", tech.getString("branch"));
            def(t, "techniciancontactnNumber", tech.getString("mobilenumber"));
            def(t, "tcllevel", tech.getString("tcllevel"));
        }
        return t;
    }

    private JSONObject reopen(JSONObject t, String by, String byRole) {
        if (open(t)) throw new Fail("Ticket is not closed");
        return t.put("ticketstatus", "Open").put("reopened", "1").put("reopeneddate", LocalDate.now().toString())
                .put("closedorreopenedbyname", by).put("closedorreopenedbyrole", byRole);
    }

    // ---------------------------------------------------------------- updates

    private JSONObject dealerUpdate(JSONObject u, JSONObject p) {
        JSONObject t = visible(u, p.optString("record"));
        if (!open(t)) throw new Fail("Ticket is closed");
        String before = t.optString("followuptype");
        for (String[] f : DEALER_CF) {
            String v = p.optString(f[0], null);
            if (v == null || v.startsWith("Select ")) continue; // a spinner's prompt is no value
            for (int i = 1; i < f.length; i++) t.put(f[i], v);
        }
        fill(t);
        String type = t.optString("followuptype");
        if (!type.equals(before))
            t.getJSONArray("dealerResponse").put(new JSONObject().put("followup_type", type).put("date", LocalDate.now().toString())
                    .put("remarks", p.optString("cf_1067")).put("updatedby", fullName(u)).put("role", role(u)));
        if (type.equalsIgnoreCase("Closed By Dealer") || type.equalsIgnoreCase("Closed By Volvo"))
            t.put("ticketstatus", "Closed").put("closeddate", LocalDate.now().toString())
                    .put("closedorreopenedbyname", fullName(u)).put("closedorreopenedbyrole", role(u));
        return t;
    }

    private JSONObject technicianUpdate(JSONObject u, JSONObject e) {
        JSONObject t = visible(u, e.optString("record"));
        if (!open(t)) throw new Fail("Ticket is closed");
        String r = e.optString("techResponse");
        t.put("technicianupdate", r);
        t.getJSONArray("techResponse").put(new JSONObject().put("response_status", r)
                .put("response_date", e.optString("response_date", LocalDate.now().toString()))
                .put("response_time", e.optString("response_time", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))))
                .put("techRemark", e.optString("techRemark")).put("technicianname", e.optString("technicianname", fullName(u))));
        return t;
    }

    private static JSONArray updates(JSONObject p) {
        JSONArray a = p.optJSONArray("updates");
        return a != null ? a : p.optJSONArray("data");
    }

    /** The queued technician updates (OfflineMode's entries), each applied like technicianupdate.php. */
    private JSONArray offline(JSONObject u, JSONObject p) {
        JSONArray ups = updates(p), done = new JSONArray();
        if (ups == null) throw new Fail("No updates");
        for (JSONObject o : objs(ups)) {
            try {
                done.put(technicianUpdate(u, o));
                offlineUpdates++;
            } catch (Fail f) { // an entry for a ticket since closed or gone is dropped; the rest still apply
            }
        }
        return done;
    }

    private JSONObject newTicket(JSONObject u, JSONObject p) {
        if (!role(u).equals("Customer")) throw new Fail("Only customers raise tickets here");
        JSONObject t = new JSONObject().put("ticketid", nextId()).put("customerid", u.getString("user_id"))
                .put("cretedate", LocalDate.now().toString()).put("callmode", "Mobile App")
                .put("ticketcreatedby", u.getJSONObject("customerDetail").getString("customerName"));
        for (String[] f : NEW_CF) if (p.has(f[0])) t.put(f[1], p.optString(f[0]));
        if (t.optString("serialnumber").isEmpty() || t.optString("callnature").isEmpty()) throw new Fail("Machine and call nature are required");
        tickets.add(fill(t));
        return new JSONObject().put("Message", "Ticket created").put("ticketid", t.getString("ticketid")).put("ticketNo", t.getString("ticketnumber"));
    }

    /** customer/newReopenTicket.php: the app sends only {record}; the reopener is the session's user or else the ticket's customer. */
    private JSONArray customerReopen(JSONObject p) {
        JSONObject u = auth(p), t = find(p.optString("record"));
        if (u == null && t != null) u = user(t.optString("customerid"));
        if (t == null || u == null || !sees(u, t)) throw new Fail("No record found");
        JSONObject cd = u.optJSONObject("customerDetail");
        reopen(t, cd != null ? cd.getString("first_name") + " " + cd.getString("last_name") : fullName(u), role(u));
        return new JSONArray().put(cust(t));
    }

    /** happyCallingupdated.php: records the call on the ticket; a call status naming a reopen reopens it. */
    private JSONObject happyCall(JSONObject u, JSONObject p) {
        JSONObject t = find(p.optString("ticketid"));
        for (JSONObject x : tickets) if (t == null && x.optString("ticketnumber").equals(p.optString("refrenceno"))) t = x;
        if (t == null || !sees(u, t)) throw new Fail("No record found");
        String by = p.optString("closedorreopenedbyname", fullName(u)), byRole = p.optString("closedorreopenedbyrole", role(u));
        t.put("callstatus", p.optString("callstatus")).put("happycalledby", by).put("happycalldate", LocalDate.now().toString());
        if (p.has("overallrate")) t.put("overallrate", p.optString("overallrate"));
        if (p.optString("callstatus").toLowerCase().contains("reopen")) reopen(t, by, byRole);
        return happy(t);
    }

    // ---------------------------------------------------------------- look-ups

    private List<JSONObject> rows(String table, Predicate<JSONObject> keep) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : objs(db.getJSONArray(table))) if (keep.test(o)) out.add(o);
        return out;
    }

    private static List<JSONObject> objs(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    private JSONObject row(String table, String key, String value) {
        List<JSONObject> r = rows(table, o -> !value.isEmpty() && o.optString(key).equalsIgnoreCase(value));
        return r.isEmpty() ? null : r.get(0);
    }

    /** [{key: value}] for each distinct value of key among the rows. */
    private static JSONArray distinct(List<JSONObject> rows, String key) {
        JSONArray a = new JSONArray();
        rows.stream().map(r -> r.getString(key)).distinct().forEach(v -> a.put(new JSONObject().put(key, v)));
        return a;
    }

    private static JSONArray rename(JSONArray a, String from, String to) {
        for (JSONObject o : objs(a)) o.put(to, o.remove(from));
        return a;
    }

    /** True when the request names no value for key, or the same one as the row. */
    private static boolean same(JSONObject row, JSONObject p, String key) {
        return p.optString(key).isBlank() || row.getString(key).equalsIgnoreCase(p.optString(key).trim());
    }

    private JSONArray technicians(String branch, boolean support) {
        JSONArray a = new JSONArray();
        for (JSONObject t : rows("technicians", t -> t.getString("branch").equalsIgnoreCase(branch.trim()) && t.optBoolean("support") == support))
            a.put(pick(t, "technicianname", "mobilenumber", "tcllevel"));
        return a;
    }

    private JSONArray branchDealers(JSONObject p) {
        JSONArray a = new JSONArray();
        for (JSONObject b : rows("branches", b -> same(b, p, "state") && same(b, p, "district") && same(b, p, "branch")))
            a.put(pick(row("dealers", "dealername", b.getString("dealer")), "dealername", "contactpersonname", "contactpersonnumber"));
        return a;
    }

    private JSONArray reportDealers(JSONObject u) {
        JSONArray a = new JSONArray();
        for (JSONObject d : rows("dealers", d -> ownDealer(u, d.getString("dealername")))) a.put(pick(d, "dealername"));
        return a;
    }

    /** Dealer staff report on their own dealer; everyone else on all. */
    private static boolean ownDealer(JSONObject u, String dealer) {
        return !u.has("dealer") || u.getString("dealer").equals(dealer);
    }

    // ---------------------------------------------------------------- reports

    /** "All", a spinner prompt ("Select a ...") or nothing: no narrowing. */
    private static boolean any(String v) { return v.isBlank() || v.equalsIgnoreCase("All") || v.startsWith("Select"); }

    private List<JSONObject> reportTickets(JSONObject u, JSONObject p) {
        String dealer = p.optString("dealer").trim(), branch = p.optString("branch").trim();
        String from = day(p.optString("startdate")), to = day(p.optString("enddate"));
        return tickets.stream().filter(t -> sees(u, t) && (any(dealer) || dealer.equalsIgnoreCase(owner(t)))
                && (any(branch) || branch.equalsIgnoreCase(branchOf(t)))
                && (from.isEmpty() || t.optString("cretedate").compareTo(from) >= 0)
                && (to.isEmpty() || t.optString("cretedate").compareTo(to) <= 0)).sorted(NEWEST).toList();
    }

    private JSONArray report(String name, JSONObject u, JSONObject p) {
        JSONArray rows = new JSONArray();
        List<JSONObject> ts = reportTickets(u, p);
        switch (name) {
            case "customerReport.php" -> {
                Map<String, JSONObject> byCustomer = new LinkedHashMap<>();
                for (JSONObject t : ts) {
                    JSONObject r = byCustomer.computeIfAbsent(t.optString("customername"), k -> pick(t, "customername", "customertype",
                            "customercontactnumber", "customeremail").put("totaltickets", 0).put("opentickets", 0).put("closedtickets", 0));
                    for (String k : new String[]{"totaltickets", open(t) ? "opentickets" : "closedtickets"}) r.put(k, r.optInt(k) + 1);
                }
                byCustomer.values().forEach(rows::put);
            }
            case "cssReport.php" -> {
                String type = p.optString("complainttype").trim();
                for (JSONObject t : ts)
                    if (!open(t) && (any(type) || type.equalsIgnoreCase(t.optString("callnature"))))
                        rows.put(pick(t, "ticketnumber", "cretedate", "customername", "dealer", "branch", "callnature", "followuptype",
                                "closedorreopenedbyname", "overallrate", "callstatus"));
            }
            case "financialReport.php" -> {
                for (JSONObject t : ts) {
                    double total = 0;
                    for (String k : new String[]{"servicequotationamount", "partsquotationamount", "warrantyclaimamount"})
                        total += t.optString(k).matches("\\d+(\\.\\d+)?") ? Double.parseDouble(t.optString(k)) : 0;
                    rows.put(pick(t, "ticketnumber", "cretedate", "customername", "dealer", "branch", "servicequotationnumber",
                            "servicequotationamount", "partsquotationnumber", "partsquotationamount", "warrantyclaimamount").put("total", total));
                }
            }
            default -> ts.forEach(t -> rows.put(pick(t, "ticketnumber", "cretedate", "customername", "dealer", "branch", "callnature",
                    "machinestatus", "ticketstatus", "followuptype", "technician", "technicianupdate")));
        }
        return rows;
    }

    /** reportLists.php: links to the report pages below, addressed from the request's own Host header. */
    private JSONArray reportLinks(IHTTPSession s, JSONObject p) {
        String base = "http://" + s.getHeaders().getOrDefault("host", "127.0.0.1") + "/webservices3/reportPage.php?userId="
                + p.optString("userId") + "&sessionkey=" + p.optString("sessionkey") + "&report=";
        return new JSONArray().put(new JSONObject().put("reporttype", "Ticket Summary").put("link", base + "summary"))
                .put(new JSONObject().put("reporttype", "Open Tickets").put("link", base + "open"))
                .put(new JSONObject().put("reporttype", "Service Report (CSV download)").put("link", base + "csv"));
    }

    private Response reportPage(JSONObject u, JSONObject p) {
        if (u == null) return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_HTML, "<html><body>Unauthorized access</body></html>");
        String kind = p.optString("report");
        if (kind.equals("csv")) {
            StringBuilder csv = new StringBuilder();
            JSONArray rows = report("serviceReport.php", u, new JSONObject());
            List<String> cols = List.of("ticketnumber", "cretedate", "customername", "dealer", "branch", "callnature", "machinestatus",
                    "ticketstatus", "followuptype", "technician", "technicianupdate");
            csv.append(String.join(",", cols)).append("\r\n");
            for (JSONObject o : objs(rows)) {
                List<String> cells = new ArrayList<>();
                for (String c : cols) cells.add('"' + o.optString(c).replace("\"", "\"\"") + '"');
                csv.append(String.join(",", cells)).append("\r\n");
            }
            Response r = newFixedLengthResponse(Response.Status.OK, "text/csv", csv.toString());
            r.addHeader("Content-Disposition", "attachment; filename=\"service-report.csv\"");
            return r;
        }
        boolean summary = kind.equals("summary");
        StringBuilder h = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><h3>")
                .append(summary ? "Ticket Summary" : "Open Tickets").append("</h3><table border=\"1\">");
        if (summary) {
            h.append("<tr><th>Dealer</th><th>Open</th><th>Closed</th><th>Reopened</th></tr>");
            for (JSONObject o : objs(reportDealers(u))) {
                String d = o.getString("dealername");
                List<JSONObject> ts = tickets.stream().filter(t -> sees(u, t) && d.equals(owner(t))).toList();
                h.append("<tr><td>").append(esc(d)).append("</td><td>").append(ts.stream().filter(this::open).count())
                        .append("</td><td>").append(ts.stream().filter(t -> !open(t)).count())
                        .append("</td><td>").append(ts.stream().filter(this::reopened).count()).append("</td></tr>");
            }
        } else {
            h.append("<tr><th>Ticket</th><th>Date</th><th>Customer</th><th>Dealer</th><th>Machine status</th><th>Follow-up</th></tr>");
            for (JSONObject t : tickets.stream().filter(t -> sees(u, t) && open(t)).sorted(NEWEST).toList()) {
                h.append("<tr>");
                for (String k : new String[]{"ticketnumber", "cretedate", "customername", "dealer", "machinestatus", "followuptype"})
                    h.append("<td>").append(esc(t.optString(k))).append("</td>");
                h.append("</tr>");
            }
        }
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML, h.append("</table></body></html>").toString());
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
