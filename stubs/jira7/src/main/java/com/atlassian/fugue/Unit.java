/* Stand-in for the Jira 7 generation's fugue (com.atlassian.fugue): the one value of a result that carries none. */
package com.atlassian.fugue;

public enum Unit {
    VALUE
}
