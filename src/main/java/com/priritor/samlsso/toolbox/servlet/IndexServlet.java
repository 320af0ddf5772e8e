/*
 * Same pattern for the index page with "index.vm", but with no Spring annotations on the class or
 * the constructor.
 */
package com.priritor.samlsso.toolbox.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;

public class IndexServlet extends AbstractServlet {
    public IndexServlet(TemplateRenderer renderer) {
        super(renderer);
    }

    @Override
    protected String getTemplateName() {
        return "index.vm";
    }
}
