/*
 * Stand-in for Google's Drive server, which can't be had here: a loopback HTTP server over a local
 * folder that answers the Drive v2 calls the app makes, doing the real work on the folder's files.
 * The folder is the Drive; an item's id is its path inside the folder (URL-safe Base64), a
 * sub-folder is a Drive folder and a file's title is its name. It answers:
 *   GET  drive/v2/files[?pageToken=]         every item, pageSize a page, with nextPageToken
 *   POST drive/v2/files                      insert of metadata alone (the app makes its folder)
 *   GET  drive/v2/files/{id}[?alt=media]     the item, or its bytes with Range / Content-Range
 *   POST upload/drive/v2/files?uploadType=resumable, then PUT chunks with Content-Range to the
 *        Location it answers: 308 with Range until the last byte, then 200 with the new file.
 * start() returns the root URL to put in the app's setting (see GDriveScreens.ROOT_URL).
 */
package standin;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public final class DriveServer {

	static final String FOLDER = "application/vnd.google-apps.folder";
	private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

	private final java.io.File root;
	private final int pageSize;
	private String url;
	private final Map<String, java.io.File[]> uploads = new ConcurrentHashMap<>();
	private final AtomicInteger nextUpload = new AtomicInteger();

	private DriveServer(java.io.File root, int pageSize) {
		this.root = root;
		this.pageSize = pageSize;
	}

	/** Serves folder (made if missing) on 127.0.0.1 at a free port; returns the root URL. */
	public static String start(java.io.File folder, int pageSize) throws IOException {
		folder.mkdirs();
		DriveServer drive = new DriveServer(folder.getCanonicalFile(), pageSize);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The Authorization header is never checked. Drive answers 401 to a request without a
		// valid OAuth token.
		server.createContext("/", exchange -> {
			try {
				drive.answer(exchange);
			} catch (Exception e) {
				drive.send(exchange, 500, e.toString());
			} finally {
				exchange.close();
			}
		});
		server.start();
		drive.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		return drive.url;
	}

	private void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
		String method = ex.getRequestMethod();
		if (path.equals("/drive/v2/files") && method.equals("GET")) {
			List<java.io.File> all = new ArrayList<>();
			walk(root, all);
			// The q filter and maxResults are ignored, so every item is listed. The page token is
			// an item offset, unlike Drive's opaque tokens.
			int from = param(query, "pageToken") == null ? 0 : Integer.parseInt(param(query, "pageToken"));
			List<File> items = new ArrayList<>();
			for (int i = from; i < Math.min(all.size(), from + pageSize); i++) {
				items.add(describe(all.get(i)));
			}
			FileList list = new FileList().setItems(items);
			if (from + pageSize < all.size()) {
				list.setNextPageToken(String.valueOf(from + pageSize));
			}
			send(ex, 200, JSON.toString(list));
		} else if (path.equals("/drive/v2/files") && method.equals("POST")) {
			File meta = meta(ex);
			java.io.File made = place(meta);
			if (made == null) {
				send(ex, 400, "invalid title");
			} else if (FOLDER.equals(meta.getMimeType()) ? made.mkdirs() : made.createNewFile()) {
				send(ex, 200, JSON.toString(describe(made)));
			} else {
				send(ex, 409, "exists");
			}
		} else if (path.startsWith("/drive/v2/files/") && method.equals("GET")) {
			java.io.File item = item(path.substring("/drive/v2/files/".length()));
			if (item == null || !item.exists()) {
				send(ex, 404, "not found");
			} else if ("media".equals(param(query, "alt"))) {
				media(ex, item);
			} else {
				send(ex, 200, JSON.toString(describe(item)));
			}
		} else if (path.equals("/upload/drive/v2/files") && method.equals("POST")) {
			java.io.File target = place(meta(ex));
			if (target == null) {
				send(ex, 400, "invalid title");
				return;
			}
			String id = String.valueOf(nextUpload.incrementAndGet());
			java.io.File part = java.io.File.createTempFile("upload", ".part");
			uploads.put(id, new java.io.File[] { target, part });
			ex.getResponseHeaders().set("Location", url + "upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
			send(ex, 200, "");
		} else if (path.equals("/upload/drive/v2/files") && method.equals("PUT")) {
			chunk(ex, uploads.get(param(query, "upload_id")));
		} else {
			send(ex, 404, "not found");
		}
	}

	/** One chunk "bytes first-last/total" (or "bytes * /total" for nothing) of a resumable upload. */
	private void chunk(HttpExchange ex, java.io.File[] upload) throws IOException {
		if (upload == null) {
			send(ex, 404, "no such upload");
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Content-Range").substring("bytes ".length());
		long total = Long.parseLong(range.substring(range.indexOf('/') + 1));
		long last = -1;
		if (!range.startsWith("*")) {
			long first = Long.parseLong(range.substring(0, range.indexOf('-')));
			last = Long.parseLong(range.substring(range.indexOf('-') + 1, range.indexOf('/')));
			RandomAccessFile out = new RandomAccessFile(upload[1], "rw");
			try {
				out.seek(first);
				out.write(ex.getRequestBody().readAllBytes());
			} finally {
				out.close();
			}
		}
		if (last + 1 < total) {
			ex.getResponseHeaders().set("Range", "bytes=0-" + last);
			send(ex, 308, "");
			return;
		}
		Files.move(upload[1].toPath(), upload[0].toPath(), StandardCopyOption.REPLACE_EXISTING);
		send(ex, 200, JSON.toString(describe(upload[0])));
	}

	/** The bytes of a file, or the part a "Range: bytes=first-[last]" asks for. */
	private void media(HttpExchange ex, java.io.File item) throws IOException {
		byte[] bytes = Files.readAllBytes(item.toPath());
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || bytes.length == 0) {
			ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
			return;
		}
		range = range.substring("bytes=".length());
		int first = Integer.parseInt(range.substring(0, range.indexOf('-')));
		String end = range.substring(range.indexOf('-') + 1);
		int last = end.isEmpty() ? bytes.length - 1 : (int) Math.min(Long.parseLong(end), bytes.length - 1);
		ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
		ex.sendResponseHeaders(206, last - first + 1);
		ex.getResponseBody().write(bytes, first, last - first + 1);
	}

	/** Where new metadata lands: its title inside its first parent (or the root), never outside. */
	private java.io.File place(File meta) throws IOException {
		java.io.File dir = root;
		if (meta.getParents() != null && !meta.getParents().isEmpty()) {
			dir = item(meta.getParents().get(0).getId());
		}
		if (dir == null || meta.getTitle() == null) {
			return null;
		}
		java.io.File made = new java.io.File(dir, meta.getTitle()).getCanonicalFile();
		return made.getParentFile().equals(dir) ? made : null;
	}

	private java.io.File item(String id) throws IOException {
		String inside = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
		java.io.File item = new java.io.File(root, inside).getCanonicalFile();
		return item.toPath().startsWith(root.toPath()) ? item : null;
	}

	private String id(java.io.File item) {
		String inside = root.toPath().relativize(item.toPath()).toString();
		return Base64.getUrlEncoder().withoutPadding().encodeToString(inside.getBytes(StandardCharsets.UTF_8));
	}

	private File describe(java.io.File item) {
		File file = new File().setId(id(item)).setTitle(item.getName());
		java.io.File parent = item.getParentFile();
		// Top items name their parent "root". Drive gives the root folder's own id with isRoot
		// set, and takes "root" only as an alias.
		file.setParents(Collections.singletonList(
				new ParentReference().setId(parent.equals(root) ? "root" : id(parent))));
		if (item.isDirectory()) {
			return file.setMimeType(FOLDER);
		}
		String type = URLConnection.guessContentTypeFromName(item.getName());
		return file.setMimeType(type == null ? "application/octet-stream" : type).setFileSize(item.length())
				.setDownloadUrl(url + "drive/v2/files/" + file.getId() + "?alt=media");
	}

	private static void walk(java.io.File dir, List<java.io.File> all) {
		java.io.File[] items = dir.listFiles();
		if (items == null) {
			return;
		}
		java.util.Arrays.sort(items);
		for (java.io.File item : items) {
			all.add(item);
			if (item.isDirectory()) {
				walk(item, all);
			}
		}
	}

	/** The metadata sent, which the client gzips. */
	private static File meta(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return JSON.fromInputStream(in, File.class);
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	private void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
		}
	}
}
