// Stand-in for the host program's sign-in: HTTP Basic against the data file's users.
package standin.host;

import com.atlassian.jira.user.ApplicationUser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import standin.jira.InMemoryJira;

/**
 * A request with the name and password of an active user runs as that user; one without
 * credentials runs anonymously; wrong credentials get 401.
 */
class BasicAuthenticationFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String authorization = httpRequest.getHeader("Authorization");
        ApplicationUser user = null;
        // This filter reads only HTTP Basic credentials. Jira also signs users in through its
        // login page and keeps them signed in with a session cookie; this filter ignores both.
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            user = credentials.length == 2 ? InMemoryJira.authenticate(credentials[0], credentials[1]) : null;
            if (user == null) {
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }
        final ApplicationUser remoteUser = user;
        InMemoryJira.setLoggedInUser(remoteUser);
        try {
            chain.doFilter(new HttpServletRequestWrapper(httpRequest) {
                @Override
                public String getRemoteUser() {
                    return remoteUser == null ? null : remoteUser.getName();
                }
            }, response);
        } finally {
            InMemoryJira.setLoggedInUser(null);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
