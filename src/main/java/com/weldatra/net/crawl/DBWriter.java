/*
 * An empty public class in the crawl package, with no fields or methods.
 */
package com.weldatra.net.crawl;

public class DBWriter {
}
