/*
 * Replacement for the sync server that SyncUtil.requestRestfulBackend calls (<host>/gtt/mob/V7/android/<name>),
 * which is not available here. It stores what clients upload (domains, projects, tasks, entries, deleted objects,
 * pwdCheck values, recording locations) in memory, per account and team, and returns it to the account's other
 * devices and to the team in the form the client code reads. Its subscription check always answers "not
 * subscribed" (code 4): it never grants a subscription.
 *
 * Start it standalone with `java ... ch.talnofen.tm.syncserver.SyncServer [port]` (no port: a free one), or from a
 * test with new SyncServer().start(0) and point SyncUtil at it with the system property ch.talnofen.tm.sync.host.
 */
package ch.talnofen.tm.syncserver;

import ch.talnofen.tm.androidtimerecorder.util.StringCompressor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncServer {

  /** The system property SyncUtil reads its host from, e.g. "http://127.0.0.1:8765". */
  public static final String HOST_PROPERTY = "ch.talnofen.tm.sync.host";

  static final String PATH = "/gtt/mob/V7/android/";

  /** Entries per sync response and per partial download ("syncPD") page. */
  static final int MAX_ENTRY_DOWNLOAD = 5000;

  // Object types of deleted and synced objects, as the client codes them.
  static final String TYPE_DOMAIN = "7";
  static final String TYPE_PROJECT = "1";
  static final String TYPE_TASK = "2";
  static final String TYPE_ENTRY = "3";

  /** SyncState.SYNCED.getCode(): the client sends an unchanged copy of what the server gave it. */
  static final int SYNC_STATE_SYNCED = 2;

  private static final Logger LOG = Logger.getLogger("SyncServer");
  private static final Gson GSON = new Gson();

  static class DomainRec {
    String id, name, pwdCheck;
    long lastChangeSync;
    boolean deleted;
    /** account -> time it joined; what changed before a member joined is new to it all the same */
    final Map<String, Long> members = new LinkedHashMap<>();
    final Set<String> admins = new LinkedHashSet<>();
  }

  static class ProjectRec {
    String id, domainId, name, extra1, extra2, color;
    boolean encrypted, deleted;
    long lastChangeSync;
  }

  static class TaskRec {
    String id, projectId, name, extra1, extra2;
    boolean encrypted, deleted;
    int locationInterval;
    long lastChangeSync;
  }

  /** Entries belong to the account that recorded them; only its devices get them. */
  static class EntryRec {
    String id, owner, taskId, detail, location;
    long start, end, lastChangeSync;
    int timeZoneOffset; // seconds
    boolean encrypted, recording, deleted;
  }

  /** One line of the client's entry upload string (SyncUtil.appendEntryToTransferString). */
  static class EntryUpload {
    String id, taskId, detail, location;
    long start, end, lastChange;
    int syncState, timeZoneOffset;
    boolean encrypted, recording, takeServerStopTime;
  }

  /** A deletion, told to the domain's members (domainId) or to one account (owner). */
  static class Tombstone {
    String id, type, domainId, owner;
    long time;
  }

  static class UploadCycle {
    final String account;
    final List<EntryUpload> entries = new ArrayList<>();

    UploadCycle(String account) {
      this.account = account;
    }
  }

  static class DownloadCycle {
    final String account;
    final List<String> lines;
    int position;

    DownloadCycle(String account, List<String> lines, int position) {
      this.account = account;
      this.lines = lines;
      this.position = position;
    }
  }

  /** What one request uploaded: the synced-object lines and ids for the answer. */
  static class Upload {
    final StringBuilder synced = new StringBuilder();
    final Set<String> ids = new HashSet<>();
    /** entries whose server copy wins (takeServerStopTime) and goes back to the client */
    final Set<String> returned = new HashSet<>();

    void synced(String id, String type, long lastChangeSync) {
      ids.add(id);
      synced.append(id).append(':').append(type).append(':').append(lastChangeSync).append(';');
    }
  }

  private final Map<String, DomainRec> domains = new LinkedHashMap<>();
  private final Map<String, ProjectRec> projects = new LinkedHashMap<>();
  private final Map<String, TaskRec> tasks = new LinkedHashMap<>();
  private final Map<String, EntryRec> entries = new LinkedHashMap<>();
  private final Map<String, Tombstone> tombstones = new LinkedHashMap<>();
  /** clientUuid -> account of its last sync */
  private final Map<String, String> clientAccounts = new HashMap<>();
  private final Map<String, UploadCycle> uploadCycles = new HashMap<>();
  private final Map<String, DownloadCycle> downloadCycles = new HashMap<>();
  /** last handed-out server time (ms); strictly increasing */
  private long clock;

  private HttpServer httpServer;

  /** Binds 127.0.0.1 on the port (0: a free one) and returns the bound port. */
  public int start(int port) throws IOException {
    httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    httpServer.createContext(PATH, this::handle);
    httpServer.start();
    return httpServer.getAddress().getPort();
  }

  public void stop() {
    if (httpServer != null) {
      httpServer.stop(0);
      httpServer = null;
    }
  }

  /**
   * Stand-in for the team administration of the web application: makes the account a member (and, if admin, an
   * administrator) of a domain some member has uploaded. Returns false for an unknown domain.
   */
  public synchronized boolean addTeamMember(String domainId, String email, boolean admin) {
    DomainRec domain = domains.get(domainId);
    if (domain == null) {
      return false;
    }
    long now = tick();
    domain.members.putIfAbsent(email, now);
    if (admin && domain.admins.add(email)) {
      domain.lastChangeSync = now; // adminInfo changed
    }
    return true;
  }

  public static void main(String[] args) throws IOException {
    int port = new SyncServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("SyncServer listening on http://127.0.0.1:" + port + " (" + PATH + "<name>)");
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String name = exchange.getRequestURI().getPath().substring(PATH.length());
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      JsonObject response = null;
      if ("POST".equals(exchange.getRequestMethod())) {
        JsonElement request = JsonParser.parseString(body);
        if (request.isJsonObject()) {
          response = answer(name, request.getAsJsonObject());
        }
      }
      if (response == null) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      byte[] out = GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(200, out.length);
      exchange.getResponseBody().write(out);
    } catch (RuntimeException e) {
      LOG.log(Level.WARNING, "request " + exchange.getRequestURI() + " failed", e);
      exchange.sendResponseHeaders(500, -1);
    } finally {
      exchange.close();
    }
  }

  /** The answer to one request, or null for an endpoint the client does not call. */
  synchronized JsonObject answer(String name, JsonObject request) {
    switch (name) {
      case "sync":
        return sync(request);
      case "syncPU":
        return partialUpload(request);
      case "syncPD":
        return partialDownload(request);
      case "uploadRecordingLocations":
        return uploadRecordingLocations(request);
      case "checkWebSubscription":
      case "register":
        return subscription(request, "uToken");
      case "appendEmail":
        return subscription(request, "uTokenNew");
      case "change":
        return subscription(request, "uTokenOld", "uTokenNew");
      default:
        return null;
    }
  }

  /**
   * checkWebSubscription, register (Google Play), appendEmail and change (e-mail of a Google Play subscription)
   * all need a subscription. This server holds none and grants none: after the token check (7 = uToken
   * verification failed) the answer is always 4 = no active subscription found.
   */
  private JsonObject subscription(JsonObject request, String... tokenKeys) {
    for (String tokenKey : tokenKeys) {
      if (accountOf(str(request, tokenKey)) == null) {
        return code("7");
      }
    }
    return code("4");
  }

  /** The sign-in stand-in makes tokens as "token:" + email. */
  static String accountOf(String uToken) {
    if (uToken == null || !uToken.startsWith("token:") || uToken.substring(6).trim().isEmpty()) {
      return null;
    }
    return uToken.substring(6).trim();
  }

  private JsonObject sync(JsonObject request) {
    String account = accountOf(str(request, "uToken"));
    if (account == null) {
      return code("7");
    }
    String clientUuid = str(request, "clientUuid");
    long lastSyncTS = toLong(str(request, "lastSyncTS"), 0);
    // A timestamp this server did not give this client (e.g. a restarted server, another account on the
    // client): 12 = sync timestamp reset, the client does a full sync next.
    if (lastSyncTS != 0 && (lastSyncTS > clock || clientUuid == null || !account.equals(clientAccounts.get(clientUuid)))) {
      return code("12");
    }

    List<EntryUpload> uploadedEntries = new ArrayList<>();
    String syncCycleUuid = str(request, "syncCycleUuid");
    if (syncCycleUuid != null) {
      // The entries of this cycle came by partial upload; an unknown cycle: 13, the client drops it and syncs anew
      UploadCycle cycle = uploadCycles.remove(syncCycleUuid);
      downloadCycles.remove(syncCycleUuid);
      if (cycle == null || !cycle.account.equals(account)) {
        return code("13");
      }
      uploadedEntries.addAll(cycle.entries);
    }
    if (clientUuid != null) {
      clientAccounts.put(clientUuid, account);
    }

    long now = tick();
    Upload upload = new Upload();
    for (JsonObject domain : objects(request, "domains")) {
      uploadDomain(account, domain, now, upload);
    }
    for (JsonObject pwdCheckObject : objects(request, "pwdCheckObjects")) {
      uploadPwdCheck(account, pwdCheckObject, now);
    }
    for (JsonObject project : objects(request, "projects")) {
      uploadProject(account, project, now, upload);
    }
    for (JsonObject task : objects(request, "tasks")) {
      uploadTask(account, task, now, upload);
    }
    uploadedEntries.addAll(parseEntries(StringCompressor.decompress(str(request, "entries"))));
    for (EntryUpload entry : uploadedEntries) {
      uploadEntry(account, entry, now, upload);
    }
    for (JsonObject deletedObject : objects(request, "deletedObjects")) {
      uploadDeletedObject(account, deletedObject, now);
    }

    JsonObject response = code("OK");
    response.addProperty("lastSyncTS", String.valueOf(now));
    // No subscription is recorded here, so none has an expiry ahead: the epoch. (Leaving it out would make the
    // client store "" and fail parsing it.)
    response.addProperty("expTS", "0");

    // What changed for this account since its last sync, except what it uploaded just now (that is acknowledged
    // in syncedObjects)
    JsonArray domainList = new JsonArray();
    for (DomainRec domain : domains.values()) {
      if (!domain.deleted && changedFor(domain.lastChangeSync, domain, account, lastSyncTS) && !upload.ids.contains(domain.id)) {
        domainList.add(toJson(domain, account));
      }
    }
    JsonArray projectList = new JsonArray();
    for (ProjectRec project : projects.values()) {
      if (!project.deleted && changedFor(project.lastChangeSync, domains.get(project.domainId), account, lastSyncTS)
          && !upload.ids.contains(project.id)) {
        projectList.add(toJson(project));
      }
    }
    JsonArray taskList = new JsonArray();
    for (TaskRec task : tasks.values()) {
      if (!task.deleted && changedFor(task.lastChangeSync, domainOfTask(task.id), account, lastSyncTS)
          && !upload.ids.contains(task.id)) {
        taskList.add(toJson(task));
      }
    }
    List<String> entryLines = new ArrayList<>();
    for (EntryRec entry : entries.values()) {
      if (entry.deleted || !entry.owner.equals(account)) {
        continue;
      }
      if (upload.returned.contains(entry.id)
          || (changedFor(entry.lastChangeSync, domainOfTask(entry.taskId), account, lastSyncTS) && !upload.ids.contains(entry.id))) {
        entryLines.add(toLine(entry));
      }
    }
    JsonArray deletedList = new JsonArray();
    for (Tombstone tombstone : tombstones.values()) {
      if (tombstone.time > lastSyncTS && visible(tombstone, account)) {
        JsonObject deletedObject = new JsonObject();
        deletedObject.addProperty("id", tombstone.id);
        deletedObject.addProperty("type", tombstone.type);
        deletedObject.addProperty("lastChange", tombstone.time);
        deletedList.add(deletedObject);
      }
    }
    response.add("domains", domainList);
    response.add("projects", projectList);
    response.add("tasks", taskList);
    response.add("deletedObjects", deletedList);
    if (upload.synced.length() > 0) {
      response.addProperty("syncedObjects", StringCompressor.compress(upload.synced.toString()));
    }

    // The first 5000 entries come here, the rest page by page through syncPD in a new cycle
    response.addProperty("totalEntriesCount", String.valueOf(entryLines.size()));
    response.addProperty("maxEntryDownload", String.valueOf(MAX_ENTRY_DOWNLOAD));
    int firstPage = Math.min(entryLines.size(), MAX_ENTRY_DOWNLOAD);
    if (firstPage > 0) {
      response.addProperty("entries", StringCompressor.compress(String.join("", entryLines.subList(0, firstPage))));
    }
    if (entryLines.size() > MAX_ENTRY_DOWNLOAD) {
      String downloadCycleUuid = UUID.randomUUID().toString();
      downloadCycles.put(downloadCycleUuid, new DownloadCycle(account, entryLines, firstPage));
      response.addProperty("syncCycleUuid", downloadCycleUuid);
    }

    // Sent only when the client had nothing to upload: its element counts per domain
    String totalElementsCount = str(request, "totalElementsCount");
    if (totalElementsCount != null) {
      String entryCountDiff = countDiff(account, totalElementsCount);
      if (!entryCountDiff.isEmpty()) {
        response.addProperty("entryCountDiff", entryCountDiff);
      }
    }
    return response;
  }

  /** syncPU: stores a chunk of up to 5000 entries in an upload cycle; the "sync" of that cycle applies them. */
  private JsonObject partialUpload(JsonObject request) {
    String account = accountOf(str(request, "uToken"));
    if (account == null) {
      return code("7");
    }
    String syncCycleUuid = str(request, "syncCycleUuid");
    UploadCycle cycle;
    if (syncCycleUuid == null) {
      syncCycleUuid = UUID.randomUUID().toString();
      cycle = new UploadCycle(account);
      uploadCycles.put(syncCycleUuid, cycle);
    } else {
      cycle = uploadCycles.get(syncCycleUuid);
      if (cycle == null || !cycle.account.equals(account)) {
        return code("13");
      }
    }
    cycle.entries.addAll(parseEntries(StringCompressor.decompress(str(request, "entries"))));
    JsonObject response = code("OK");
    response.addProperty("syncCycleUuid", syncCycleUuid);
    return response;
  }

  /** syncPD: the next page of the entries the "sync" answer left; an empty page ends the cycle. */
  private JsonObject partialDownload(JsonObject request) {
    String account = accountOf(str(request, "uToken"));
    if (account == null) {
      return code("7");
    }
    String syncCycleUuid = str(request, "syncCycleUuid");
    DownloadCycle cycle = syncCycleUuid == null ? null : downloadCycles.get(syncCycleUuid);
    if (cycle == null || !cycle.account.equals(account)) {
      return code("13");
    }
    JsonObject response = code("OK");
    response.addProperty("syncCycleUuid", syncCycleUuid);
    int end = Math.min(cycle.position + MAX_ENTRY_DOWNLOAD, cycle.lines.size());
    if (cycle.position >= end) {
      downloadCycles.remove(syncCycleUuid);
      return response;
    }
    response.addProperty("entries", StringCompressor.compress(String.join("", cycle.lines.subList(cycle.position, end))));
    cycle.position = end;
    return response;
  }

  /**
   * uploadRecordingLocations carries no token: the account is the one that synced last from this clientUuid. The
   * entries (with their new locations) are stored like synced ones, so the account's other devices get them.
   */
  private JsonObject uploadRecordingLocations(JsonObject request) {
    String account = clientAccounts.get(str(request, "clientUuid"));
    if (account == null) {
      return code("7");
    }
    long now = tick();
    for (JsonObject pwdCheckObject : objects(request, "pwdCheckObjects")) {
      uploadPwdCheck(account, pwdCheckObject, now);
    }
    Upload upload = new Upload();
    for (EntryUpload entry : parseEntries(StringCompressor.decompress(str(request, "entries")))) {
      uploadEntry(account, entry, now, upload);
    }
    return code("OK");
  }

  private void uploadDomain(String account, JsonObject json, long now, Upload upload) {
    String id = str(json, "id");
    if (id == null) {
      return;
    }
    DomainRec domain = domains.get(id);
    boolean created = domain == null;
    if (created) {
      domain = new DomainRec();
      domain.id = id;
      domain.members.put(account, now);
      domain.admins.add(account);
      domains.put(id, domain);
    } else if (!domain.members.containsKey(account) || stale(json, domain.lastChangeSync)) {
      return;
    }
    String name = str(json, "name");
    String pwdCheck = str(json, "pwdCheck");
    if (created || domain.deleted || !Objects.equals(domain.name, name) || !Objects.equals(domain.pwdCheck, pwdCheck)) {
      domain.name = name;
      domain.pwdCheck = pwdCheck;
      tombstones.remove(id); // a changed object is no longer deleted
      domain.deleted = false;
      domain.lastChangeSync = now;
    }
    upload.synced(id, TYPE_DOMAIN, domain.lastChangeSync);
  }

  private void uploadPwdCheck(String account, JsonObject json, long now) {
    DomainRec domain = domains.get(str(json, "domainId"));
    String pwdCheck = str(json, "pwdCheck");
    if (domain != null && domain.members.containsKey(account) && pwdCheck != null && !pwdCheck.equals(domain.pwdCheck)) {
      domain.pwdCheck = pwdCheck;
      domain.lastChangeSync = now;
    }
  }

  private void uploadProject(String account, JsonObject json, long now, Upload upload) {
    String id = str(json, "id");
    String domainId = str(json, "domainId");
    if (id == null || !member(domains.get(domainId), account)) {
      return;
    }
    ProjectRec project = projects.get(id);
    boolean created = project == null;
    if (created) {
      project = new ProjectRec();
      project.id = id;
      projects.put(id, project);
    } else if (!member(domains.get(project.domainId), account) || stale(json, project.lastChangeSync)) {
      return;
    }
    String name = str(json, "name");
    String extra1 = str(json, "extra1");
    String extra2 = str(json, "extra2");
    // The client sends a color only with color sync on
    String color = json.has("color") ? str(json, "color") : project.color;
    boolean encrypted = bool(json, "encrypted");
    if (created || project.deleted || !Objects.equals(project.domainId, domainId) || !Objects.equals(project.name, name)
        || !Objects.equals(project.extra1, extra1) || !Objects.equals(project.extra2, extra2)
        || !Objects.equals(project.color, color) || project.encrypted != encrypted) {
      project.domainId = domainId;
      project.name = name;
      project.extra1 = extra1;
      project.extra2 = extra2;
      project.color = color;
      project.encrypted = encrypted;
      tombstones.remove(id); // a changed object is no longer deleted
      project.deleted = false;
      project.lastChangeSync = now;
    }
    upload.synced(id, TYPE_PROJECT, project.lastChangeSync);
  }

  private void uploadTask(String account, JsonObject json, long now, Upload upload) {
    String id = str(json, "id");
    String projectId = str(json, "projectId");
    ProjectRec parent = projectId == null ? null : projects.get(projectId);
    if (id == null || parent == null || !member(domains.get(parent.domainId), account)) {
      return;
    }
    TaskRec task = tasks.get(id);
    boolean created = task == null;
    if (created) {
      task = new TaskRec();
      task.id = id;
      tasks.put(id, task);
    } else if (!member(domainOfTask(id), account) || stale(json, task.lastChangeSync)) {
      return;
    }
    String name = str(json, "name");
    String extra1 = str(json, "extra1");
    String extra2 = str(json, "extra2");
    boolean encrypted = bool(json, "encrypted");
    int locationInterval = (int) toLong(str(json, "locationInterval"), 0);
    if (created || task.deleted || !Objects.equals(task.projectId, projectId) || !Objects.equals(task.name, name)
        || !Objects.equals(task.extra1, extra1) || !Objects.equals(task.extra2, extra2) || task.encrypted != encrypted
        || task.locationInterval != locationInterval) {
      task.projectId = projectId;
      task.name = name;
      task.extra1 = extra1;
      task.extra2 = extra2;
      task.encrypted = encrypted;
      task.locationInterval = locationInterval;
      tombstones.remove(id); // a changed object is no longer deleted
      task.deleted = false;
      task.lastChangeSync = now;
    }
    upload.synced(id, TYPE_TASK, task.lastChangeSync);
  }

  private void uploadEntry(String account, EntryUpload upload, long now, Upload result) {
    if (!member(domainOfTask(upload.taskId), account)) {
      return;
    }
    EntryRec entry = entries.get(upload.id);
    if (entry != null && !entry.owner.equals(account)) {
      return;
    }
    // A recording entry split on this device at midnight takes the stop time another device gave the server
    if (entry != null && !entry.deleted && upload.takeServerStopTime && !entry.recording) {
      result.returned.add(entry.id);
      result.synced(entry.id, TYPE_ENTRY, entry.lastChangeSync);
      return;
    }
    boolean created = entry == null;
    if (created) {
      entry = new EntryRec();
      entry.id = upload.id;
      entry.owner = account;
      entries.put(entry.id, entry);
    } else if (upload.syncState == SYNC_STATE_SYNCED && upload.lastChange != entry.lastChangeSync) {
      return; // an outdated copy: the server's goes back with the download
    }
    if (created || entry.deleted || !Objects.equals(entry.taskId, upload.taskId) || entry.start != upload.start
        || entry.end != upload.end || !Objects.equals(entry.detail, upload.detail)
        || !Objects.equals(entry.location, upload.location) || entry.timeZoneOffset != upload.timeZoneOffset
        || entry.encrypted != upload.encrypted || entry.recording != upload.recording) {
      entry.taskId = upload.taskId;
      entry.start = upload.start;
      entry.end = upload.end;
      entry.detail = upload.detail;
      entry.location = upload.location;
      entry.timeZoneOffset = upload.timeZoneOffset;
      entry.encrypted = upload.encrypted;
      entry.recording = upload.recording;
      tombstones.remove(entry.id);
      entry.deleted = false;
      entry.lastChangeSync = now;
    }
    result.synced(entry.id, TYPE_ENTRY, entry.lastChangeSync);
  }

  /**
   * Marks the object deleted and records the deletion for the domain's members (entries: for their owner). Every
   * deletion gets into the answer, so the client may drop its deleted_object row.
   */
  private void uploadDeletedObject(String account, JsonObject json, long now) {
    String id = str(json, "id");
    String type = str(json, "type");
    if (id == null || type == null) {
      return;
    }
    String domainId = null;
    boolean allowed = false;
    if (TYPE_DOMAIN.equals(type) && member(domains.get(id), account)) {
      DomainRec domain = domains.get(id);
      domain.deleted = true;
      domain.lastChangeSync = now;
      domainId = id;
      allowed = true;
    } else if (TYPE_PROJECT.equals(type) && projects.containsKey(id) && member(domains.get(projects.get(id).domainId), account)) {
      ProjectRec project = projects.get(id);
      project.deleted = true;
      project.lastChangeSync = now;
      domainId = project.domainId;
      allowed = true;
    } else if (TYPE_TASK.equals(type) && tasks.containsKey(id) && member(domainOfTask(id), account)) {
      TaskRec task = tasks.get(id);
      task.deleted = true;
      task.lastChangeSync = now;
      domainId = projects.get(task.projectId).domainId;
      allowed = true;
    } else if (TYPE_ENTRY.equals(type) && entries.containsKey(id) && entries.get(id).owner.equals(account)) {
      EntryRec entry = entries.get(id);
      entry.deleted = true;
      entry.lastChangeSync = now;
      allowed = true;
    }
    Tombstone tombstone = tombstones.get(id);
    if (!allowed && tombstone != null && visible(tombstone, account)) {
      tombstone.time = now; // already deleted: acknowledge again
      return;
    }
    tombstone = new Tombstone();
    tombstone.id = id;
    tombstone.type = type;
    tombstone.time = now;
    tombstone.domainId = domainId;
    tombstone.owner = domainId == null ? account : null;
    tombstones.put(id, tombstone);
  }

  /** Server counts "domainId:projects:tasks:entries;" of the domains whose counts differ from the client's. */
  private String countDiff(String account, String totalElementsCount) {
    StringBuilder diff = new StringBuilder();
    for (String segment : totalElementsCount.split(";")) {
      String[] fields = segment.split(":");
      DomainRec domain = fields.length < 4 ? null : domains.get(fields[0]);
      if (domain == null || domain.deleted || !member(domain, account)) {
        continue;
      }
      Set<String> projectIds = new HashSet<>();
      for (ProjectRec project : projects.values()) {
        if (!project.deleted && domain.id.equals(project.domainId)) {
          projectIds.add(project.id);
        }
      }
      Set<String> taskIds = new HashSet<>();
      for (TaskRec task : tasks.values()) {
        if (!task.deleted && projectIds.contains(task.projectId)) {
          taskIds.add(task.id);
        }
      }
      int entryCount = 0;
      for (EntryRec entry : entries.values()) {
        if (!entry.deleted && entry.owner.equals(account) && taskIds.contains(entry.taskId)) {
          entryCount++;
        }
      }
      if (projectIds.size() != toLong(fields[1], -1) || taskIds.size() != toLong(fields[2], -1) || entryCount != toLong(fields[3], -1)) {
        diff.append(domain.id).append(':').append(projectIds.size()).append(':').append(taskIds.size()).append(':').append(entryCount).append(';');
      }
    }
    return diff.toString();
  }

  /**
   * Parses "id:taskId:start:end:detail:lastChange:encrypted:syncState:recording:takeServerStopTime:location:
   * timeZoneOffset:;" lines. Only the detail is free text, so a ':' in it is kept by counting fields from both
   * ends. The client writes a missing detail or location as "null".
   */
  static List<EntryUpload> parseEntries(String text) {
    List<EntryUpload> result = new ArrayList<>();
    if (text == null) {
      return result;
    }
    for (String line : text.split(";")) {
      String[] f = line.split(":", -1);
      int n = f.length;
      if (n < 13) {
        continue;
      }
      EntryUpload entry = new EntryUpload();
      entry.id = f[0];
      entry.taskId = f[1];
      entry.start = toLong(f[2], 0);
      entry.end = toLong(f[3], 0);
      entry.detail = nullText(String.join(":", Arrays.asList(f).subList(4, n - 8)));
      entry.lastChange = toLong(f[n - 8], -1);
      entry.encrypted = Boolean.parseBoolean(f[n - 7]);
      entry.syncState = (int) toLong(f[n - 6], 0);
      entry.recording = Boolean.parseBoolean(f[n - 5]);
      entry.takeServerStopTime = Boolean.parseBoolean(f[n - 4]);
      entry.location = nullText(f[n - 3]);
      entry.timeZoneOffset = (int) toLong(f[n - 2], 0);
      result.add(entry);
    }
    return result;
  }

  /** The download form SyncUtil parses: id:taskId:detail:start:end:location:lastChangeSync:deleted:encrypted:recording:extra:timeZoneOffset; */
  static String toLine(EntryRec entry) {
    return entry.id + ":" + entry.taskId + ":" + (entry.detail == null ? "" : entry.detail) + ":" + entry.start + ":" + entry.end
        + ":" + (entry.location == null ? "" : entry.location) + ":" + entry.lastChangeSync + ":" + entry.deleted + ":"
        + entry.encrypted + ":" + entry.recording + "::" + entry.timeZoneOffset + ";";
  }

  private static JsonObject toJson(DomainRec domain, String account) {
    JsonObject json = new JsonObject();
    json.addProperty("id", domain.id);
    json.addProperty("name", domain.name);
    json.addProperty("pwdCheck", domain.pwdCheck);
    json.addProperty("lastChangeSync", domain.lastChangeSync);
    json.addProperty("deleted", domain.deleted);
    json.addProperty("permission", domain.admins.contains(account) ? "ADMIN" : "DEFAULT");
    json.addProperty("adminInfo", String.join(";", domain.admins));
    return json;
  }

  private static JsonObject toJson(ProjectRec project) {
    JsonObject json = new JsonObject();
    json.addProperty("id", project.id);
    json.addProperty("domainId", project.domainId);
    json.addProperty("name", project.name);
    json.addProperty("extra1", project.extra1);
    json.addProperty("extra2", project.extra2);
    json.addProperty("color", project.color);
    json.addProperty("encrypted", project.encrypted);
    json.addProperty("deleted", project.deleted);
    json.addProperty("lastChangeSync", project.lastChangeSync);
    return json;
  }

  private static JsonObject toJson(TaskRec task) {
    JsonObject json = new JsonObject();
    json.addProperty("id", task.id);
    json.addProperty("projectId", task.projectId);
    json.addProperty("name", task.name);
    json.addProperty("extra1", task.extra1);
    json.addProperty("extra2", task.extra2);
    json.addProperty("encrypted", task.encrypted);
    json.addProperty("deleted", task.deleted);
    json.addProperty("locationInterval", task.locationInterval);
    json.addProperty("lastChangeSync", task.lastChangeSync);
    return json;
  }

  /** The client sent back an unchanged (SYNCED) copy that is not the server's current one. */
  private static boolean stale(JsonObject json, long serverLastChangeSync) {
    return toLong(str(json, "syncStateOnClient"), 0) == SYNC_STATE_SYNCED && toLong(str(json, "lastChangeSync"), -1) != serverLastChangeSync;
  }

  private boolean changedFor(long lastChangeSync, DomainRec domain, String account, long lastSyncTS) {
    Long memberSince = domain == null ? null : domain.members.get(account);
    return memberSince != null && (lastChangeSync > lastSyncTS || memberSince > lastSyncTS);
  }

  private static boolean member(DomainRec domain, String account) {
    return domain != null && domain.members.containsKey(account);
  }

  private DomainRec domainOfTask(String taskId) {
    TaskRec task = taskId == null ? null : tasks.get(taskId);
    ProjectRec project = task == null ? null : projects.get(task.projectId);
    return project == null ? null : domains.get(project.domainId);
  }

  private boolean visible(Tombstone tombstone, String account) {
    return tombstone.owner != null ? tombstone.owner.equals(account) : member(domains.get(tombstone.domainId), account);
  }

  private long tick() {
    clock = Math.max(System.currentTimeMillis(), clock + 1);
    return clock;
  }

  private static JsonObject code(String code) {
    JsonObject json = new JsonObject();
    json.addProperty("code", code);
    return json;
  }

  private static String str(JsonObject json, String key) {
    JsonElement element = json.get(key);
    return element == null || element.isJsonNull() ? null : element.getAsString();
  }

  private static boolean bool(JsonObject json, String key) {
    return Boolean.parseBoolean(str(json, key));
  }

  private static List<JsonObject> objects(JsonObject json, String key) {
    List<JsonObject> result = new ArrayList<>();
    JsonElement element = json.get(key);
    if (element != null && element.isJsonArray()) {
      for (JsonElement item : element.getAsJsonArray()) {
        if (item.isJsonObject()) {
          result.add(item.getAsJsonObject());
        }
      }
    }
    return result;
  }

  private static long toLong(String text, long fallback) {
    try {
      return text == null ? fallback : Long.parseLong(text.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  private static String nullText(String text) {
    return text.isEmpty() || "null".equals(text) ? null : text;
  }
}
