/* Stand-in host: the host's log-in. A valid HTTP Basic user is remembered in the session; pages ask anonymous users to log in. */
package standin.host;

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
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import standin.crowd.CrowdStore;

public final class LoginFilter implements Filter {
    public static final String SESSION_USER = "standin.user";
    private final CrowdStore crowd;

    LoginFilter(CrowdStore crowd) {
        this.crowd = crowd;
    }

    /** The user of a valid Basic Authorization header, else null. */
    public static String basicUser(HttpServletRequest request, CrowdStore crowd) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && crowd.authenticate(credentials[0], credentials[1]) ? credentials[0] : null;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String user = basicUser(request, crowd);
        HttpSession session = request.getSession(false);
        boolean loggedIn = session != null && session.getAttribute(SESSION_USER) != null;
        if (user != null) {
            request.getSession().setAttribute(SESSION_USER, user);
        } else if (request.getHeader("Authorization") != null || (!loggedIn && request.getRequestURI().startsWith("/plugins/servlet/"))) {
            HttpServletResponse response = (HttpServletResponse) res;
            response.setHeader("WWW-Authenticate", "Basic realm=\"Stand-in host\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        chain.doFilter(req, res);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
