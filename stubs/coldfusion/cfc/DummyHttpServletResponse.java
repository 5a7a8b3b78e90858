/* Stand-in for the host's response that writes into a stream, made outside any HTTP request. */
package coldfusion.cfc;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

public class DummyHttpServletResponse implements ServletResponse {
	private final OutputStream out;
	private String contentType;
	private String encoding = "UTF-8";
	private Locale locale = Locale.getDefault();

	public DummyHttpServletResponse(OutputStream out) {
		this.out = out;
	}

	public ServletOutputStream getOutputStream() {
		return new ServletOutputStream() {
			public void write(int b) throws IOException {
				out.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
	}

	public PrintWriter getWriter() throws IOException {
		return new PrintWriter(new OutputStreamWriter(out, encoding), true);
	}

	public String getCharacterEncoding() {
		return encoding;
	}

	public void setCharacterEncoding(String charset) {
		encoding = charset;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String type) {
		contentType = type;
	}

	public void setContentLength(int len) {
	}

	public void setContentLengthLong(long len) {
	}

	public void setBufferSize(int size) {
	}

	public int getBufferSize() {
		return 0;
	}

	public void flushBuffer() throws IOException {
		out.flush();
	}

	public void resetBuffer() {
	}

	/**
	 * Always false here, unlike the Servlet API, where a response counts as committed once its
	 * status and headers are written, for example by flushBuffer.
	 */
	public boolean isCommitted() {
		return false;
	}

	public void reset() {
	}

	public void setLocale(Locale loc) {
		locale = loc;
	}

	public Locale getLocale() {
		return locale;
	}
}
