/*
 * Template-backed page for the configuration view: it supplies "configuration.vm" to
 * AbstractServlet and passes on the TemplateRenderer imported as a component and injected by
 * Spring.
 */
package com.priritor.samlsso.toolbox.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationServlet extends AbstractServlet {
    @Autowired
    public ConfigurationServlet(@ComponentImport TemplateRenderer renderer) {
        super(renderer);
    }

    @Override
    protected String getTemplateName() {
        return "configuration.vm";
    }
}
