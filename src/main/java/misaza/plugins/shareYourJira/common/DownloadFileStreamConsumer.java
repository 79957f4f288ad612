/*
 * Copies an attachment's input stream into an HTTP response's output stream and returns the byte
 * count. IOUtils.copy gives this count as -1 when it exceeds Integer.MAX_VALUE.
 */
package misaza.plugins.shareYourJira.common;

import com.atlassian.jira.util.io.InputStreamConsumer;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

class DownloadFileStreamConsumer implements InputStreamConsumer<Integer>
{
	private final HttpServletResponse response;

	public DownloadFileStreamConsumer(HttpServletResponse response)
	{
		this.response = response;
	}

	@Override
	public Integer withInputStream(InputStream inputStream) throws IOException
	{
		return IOUtils.copy(inputStream, response.getOutputStream());
	}
}
