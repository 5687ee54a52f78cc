/*
 * Stand-in for Centinela's own server, which is not part of this repository: a small HTTPS server
 * on localhost, JDK only, with a self-signed certificate for localhost (localhost.p12 beside it).
 * It answers what the app calls: the node events (ingesta), heartbeats (latido_nodo), the one-shot
 * spy session (espia_unico: opening, its state and its report), zone subscriptions (suscribir) and
 * the update manifest and APKs from a folder. It checks the public key and the node tokens from its
 * settings, records what it accepts in `recibidos` and prints every request.
 *
 * Run: java stubs/servidor/com/synoria/centinela/servidor/ServidorCentinela.java [settings]
 * (settings: a properties file, stubs/servidor/servidor.properties by default).
 */
package com.synoria.centinela.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorCentinela {
  /** What was accepted: each body's fields, with "ruta" and the "nodo" it came from. */
  public final List<Map<String, Object>> recibidos = new CopyOnWriteArrayList<>();

  private final HttpsServer servidor;
  private final String clave;
  private final Map<String, String> codigos = new HashMap<>();
  private final long sesionS;
  private final Path actualizaciones;
  /** Per node: when its one-shot session ends, and its closing word once closed. */
  private final Map<String, Long> hasta = new ConcurrentHashMap<>();
  private final Map<String, String> cierres = new ConcurrentHashMap<>();

  public ServidorCentinela(Properties ajustes) throws Exception {
    clave = ajustes.getProperty("clave");
    for (String par : ajustes.getProperty("nodos", "").split(",")) {
      String[] p = par.trim().split(":");
      if (p.length == 2) codigos.put(p[0], p[1]);
    }
    sesionS = Long.parseLong(ajustes.getProperty("sesion_s", "120"));
    actualizaciones = Path.of(ajustes.getProperty("actualizaciones", "stubs/servidor/actualizaciones"));
    char[] pase = ajustes.getProperty("almacen_clave", "centinela").toCharArray();
    KeyStore almacen = KeyStore.getInstance("PKCS12");
    try (FileInputStream f = new FileInputStream(ajustes.getProperty("almacen", "stubs/servidor/localhost.p12"))) {
      almacen.load(f, pase);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(almacen, pase);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    int puerto = Integer.parseInt(ajustes.getProperty("puerto", "8443"));
    servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
    servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
    servidor.createContext("/", this::atender);
    servidor.setExecutor(Executors.newCachedThreadPool());
    servidor.start();
  }

  /** The base URL for configurarServidor and configurarEspia. */
  public String url() {
    return "https://localhost:" + servidor.getAddress().getPort();
  }

  public void detener() {
    servidor.stop(0);
  }

  public static void main(String[] args) throws Exception {
    Properties ajustes = new Properties();
    try (FileInputStream f = new FileInputStream(args.length > 0 ? args[0] : "stubs/servidor/servidor.properties")) {
      ajustes.load(f);
    }
    System.out.println("Servidor de Centinela en " + new ServidorCentinela(ajustes).url());
  }

  private void atender(HttpExchange x) throws IOException {
    String ruta = x.getRequestURI().getPath();
    String cuerpo = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    System.out.println(x.getRequestMethod() + " " + ruta + " " + cuerpo);
    try {
      switch (ruta) {
        case "/functions/v1/ingesta" -> ingesta(x, cuerpo);
        case "/rest/v1/rpc/latido_nodo" -> latido(x, cuerpo);
        case "/rest/v1/rpc/espia_unico" -> abrirSesion(x, cuerpo);
        case "/functions/v1/espia_unico" -> sesion(x, cuerpo);
        case "/functions/v1/suscribir" -> suscribir(x, cuerpo);
        default -> archivo(x, ruta);
      }
    } catch (IllegalArgumentException e) {
      responder(x, 400, "{\"error\":\"" + e.getMessage() + "\"}");
    }
  }

  /** A node event, authorised by its token as a Bearer. */
  private void ingesta(HttpExchange x, String cuerpo) throws IOException {
    String nodo = nodoDelToken(x);
    if (nodo == null) return;
    Map<String, Object> o = objeto(cuerpo);
    if (!nodo.equals(o.get("nodo")) || !(o.get("tipo") instanceof String)) {
      throw new IllegalArgumentException("nodo o tipo");
    }
    registrar(x, nodo, o);
    responder(x, 200, "{\"ok\":true}");
  }

  private void latido(HttpExchange x, String cuerpo) throws IOException {
    Map<String, Object> o = rpc(x, cuerpo, "\"no_autorizado\"");
    if (o == null) return;
    registrar(x, (String) o.get("p_nodo"), o);
    responder(x, 200, "\"ok\"");
  }

  /** Opens (p_activar true) or closes the node's one-shot session. */
  private void abrirSesion(HttpExchange x, String cuerpo) throws IOException {
    Map<String, Object> o = rpc(x, cuerpo, "{\"ok\":false}");
    if (o == null) return;
    String nodo = (String) o.get("p_nodo");
    registrar(x, nodo, o);
    if (Boolean.TRUE.equals(o.get("p_activar"))) {
      long fin = System.currentTimeMillis() + sesionS * 1000;
      hasta.put(nodo, fin);
      cierres.remove(nodo);
      responder(x, 200, "{\"ok\":true,\"hasta\":\"" + Instant.ofEpochMilli(fin) + "\"}");
    } else {
      cierres.put(nodo, "cerrada");
      responder(x, 200, "{\"ok\":true,\"hasta\":null}");
    }
  }

  /** GET: the session's state. POST: the spy's report, which closes it. */
  private void sesion(HttpExchange x, String cuerpo) throws IOException {
    String nodo = nodoDelToken(x);
    if (nodo == null) return;
    Long fin = hasta.get(nodo);
    if (x.getRequestMethod().equals("POST")) {
      Map<String, Object> o = objeto(cuerpo);
      if (!(o.get("tipo") instanceof String)) throw new IllegalArgumentException("tipo");
      registrar(x, nodo, o);
      if (fin != null) cierres.putIfAbsent(nodo, "reportada");
      responder(x, 200, "{\"ok\":true}");
      return;
    }
    String estado = fin == null ? "sin_sesion"
        : cierres.containsKey(nodo) ? cierres.get(nodo)
        : System.currentTimeMillis() >= fin ? "timeout" : "abierta";
    responder(x, 200, "{\"estado\":\"" + estado + "\"}");
  }

  private void suscribir(HttpExchange x, String cuerpo) throws IOException {
    Map<String, Object> o = objeto(cuerpo);
    if (!(o.get("token") instanceof String) || !(o.get("lat") instanceof Double) || !(o.get("lon") instanceof Double)) {
      throw new IllegalArgumentException("token, lat o lon");
    }
    registrar(x, null, o);
    responder(x, 200, "{\"ok\":true}");
  }

  /** The update manifest and APKs, by plain file name, from the folder. */
  private void archivo(HttpExchange x, String ruta) throws IOException {
    String nombre = ruta.replaceFirst("^/actualizaciones/", "");
    Path f = actualizaciones.resolve(nombre);
    if (!ruta.startsWith("/actualizaciones/") || !nombre.matches("[A-Za-z0-9._-]+") || !Files.isRegularFile(f)) {
      responder(x, 404, "{\"error\":\"no existe\"}");
      return;
    }
    byte[] datos = Files.readAllBytes(f);
    x.sendResponseHeaders(200, datos.length);
    x.getResponseBody().write(datos);
    x.close();
  }

  private String nodoDelToken(HttpExchange x) throws IOException {
    String auth = x.getRequestHeaders().getFirst("Authorization");
    for (Map.Entry<String, String> e : codigos.entrySet()) {
      if (("Bearer " + e.getValue()).equals(auth)) return e.getKey();
    }
    responder(x, 401, "{\"error\":\"token\"}");
    return null;
  }

  /** An RPC's body once its apikey, p_nodo and p_token pass; else null, answered with [rechazo]. */
  private Map<String, Object> rpc(HttpExchange x, String cuerpo, String rechazo) throws IOException {
    if (clave == null || !clave.equals(x.getRequestHeaders().getFirst("apikey"))) {
      responder(x, 401, "{\"error\":\"apikey\"}");
      return null;
    }
    Map<String, Object> o = objeto(cuerpo);
    Object token = o.get("p_token");
    if (o.get("p_nodo") instanceof String nodo && token != null && token.equals(codigos.get(nodo))) return o;
    responder(x, 200, rechazo);
    return null;
  }

  private void registrar(HttpExchange x, String nodo, Map<String, Object> o) {
    Map<String, Object> r = new LinkedHashMap<>(o);
    r.put("ruta", x.getRequestURI().getPath());
    if (nodo != null) r.put("nodo", nodo);
    recibidos.add(r);
  }

  private static void responder(HttpExchange x, int codigo, String json) throws IOException {
    byte[] b = json.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(codigo, b.length);
    x.getResponseBody().write(b);
    x.close();
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> objeto(String json) {
    Object o = new Json(json).valor();
    if (!(o instanceof Map)) throw new IllegalArgumentException("se esperaba un objeto JSON");
    return (Map<String, Object>) o;
  }

  /** A small JSON reader: objects, arrays, strings, numbers (as Double), booleans and null. */
  private static final class Json {
    private final String s;
    private int i;

    Json(String s) {
      this.s = s;
    }

    Object valor() {
      Object v = leer();
      espacios();
      if (i != s.length()) throw new IllegalArgumentException("JSON inválido");
      return v;
    }

    private Object leer() {
      espacios();
      if (i >= s.length()) throw new IllegalArgumentException("JSON incompleto");
      char c = s.charAt(i);
      if (c == '{') {
        Map<String, Object> m = new LinkedHashMap<>();
        i++;
        if (!saltar('}')) {
          do {
            espacios();
            if (i >= s.length() || s.charAt(i) != '"') throw new IllegalArgumentException("clave JSON");
            String k = texto();
            if (!saltar(':')) throw new IllegalArgumentException("falta ':'");
            m.put(k, leer());
          } while (saltar(','));
          if (!saltar('}')) throw new IllegalArgumentException("falta '}'");
        }
        return m;
      }
      if (c == '[') {
        List<Object> l = new ArrayList<>();
        i++;
        if (!saltar(']')) {
          do l.add(leer()); while (saltar(','));
          if (!saltar(']')) throw new IllegalArgumentException("falta ']'");
        }
        return l;
      }
      if (c == '"') return texto();
      for (String w : new String[] {"true", "false", "null"}) {
        if (s.startsWith(w, i)) {
          i += w.length();
          return w.equals("null") ? null : Boolean.valueOf(w);
        }
      }
      int j = i;
      while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
      try {
        return Double.valueOf(s.substring(j, i));
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("valor JSON inválido");
      }
    }

    private String texto() {
      StringBuilder b = new StringBuilder();
      i++;
      while (i < s.length() && s.charAt(i) != '"') {
        char c = s.charAt(i++);
        if (c == '\\' && i < s.length()) {
          char e = s.charAt(i++);
          switch (e) {
            case 'n' -> b.append('\n');
            case 't' -> b.append('\t');
            case 'r' -> b.append('\r');
            case 'b' -> b.append('\b');
            case 'f' -> b.append('\f');
            case 'u' -> {
              b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
              i += 4;
            }
            default -> b.append(e);
          }
        } else {
          b.append(c);
        }
      }
      if (i >= s.length()) throw new IllegalArgumentException("texto JSON sin cerrar");
      i++;
      return b.toString();
    }

    private boolean saltar(char c) {
      espacios();
      if (i < s.length() && s.charAt(i) == c) {
        i++;
        return true;
      }
      return false;
    }

    private void espacios() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }
  }
}
