/*
 * Base for servlets that answer GET by rendering one template from the templates/ folder with an
 * empty context; a subclass only names its template through getTemplateName.
 */
package com.priritor.samlsso.toolbox.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A toolbox page: renders its template, the page's script does the rest.
 */
public abstract class AbstractServlet extends HttpServlet {
    private final TemplateRenderer renderer;

    protected AbstractServlet(TemplateRenderer renderer) {
        this.renderer = renderer;
    }

    protected abstract String getTemplateName();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/html;charset=utf-8");
        // The empty map gives the template no server-side values; the content type is set before
        // getWriter so that the writer uses UTF-8.
        renderer.render("templates/" + getTemplateName(), new HashMap<>(), resp.getWriter());
    }
}
