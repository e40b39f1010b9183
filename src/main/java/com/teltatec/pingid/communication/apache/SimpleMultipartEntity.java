package com.teltatec.pingid.communication.apache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data body of file parts. Its content type carries the boundary, so the request
 * needs no Content-Type header of its own. The files are read when the body is written.
 */
public class SimpleMultipartEntity extends AbstractHttpEntity {

	private static final String LINE_END = "\r\n";

	private final String boundary;
	private final List<Part> parts = new ArrayList<Part>();

	/**
	 * @param boundary the part separator, or null for a random one
	 * @param chunked  true to send the body chunked instead of with a Content-Length
	 */
	public SimpleMultipartEntity(String boundary, boolean chunked) {
		this.boundary = boundary != null ? boundary : "----" + UUID.randomUUID().toString().replace("-", "");
		setChunked(chunked);
		setContentType("multipart/form-data; boundary=" + this.boundary);
	}

	public void addPart(String name, String fileName, File file, String contentType) {
		String header = "--" + boundary + LINE_END
				+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + LINE_END
				+ "Content-Type: " + contentType + LINE_END + LINE_END;
		parts.add(new Part(header.getBytes(StandardCharsets.UTF_8), file));
	}

	private byte[] closingLine() {
		return ("--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public long getContentLength() {
		long length = closingLine().length;
		for (Part part : parts) {
			length += part.header.length + part.file.length() + LINE_END.length();
		}
		return length;
	}

	@Override
	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		for (Part part : parts) {
			out.write(part.header);
			Files.copy(part.file.toPath(), out);
			out.write(LINE_END.getBytes(StandardCharsets.UTF_8));
		}
		out.write(closingLine());
		out.flush();
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	private static final class Part {
		private final byte[] header;
		private final File file;

		private Part(byte[] header, File file) {
			this.header = header;
			this.file = file;
		}
	}
}
