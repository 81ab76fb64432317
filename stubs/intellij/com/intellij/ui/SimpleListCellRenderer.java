/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.ui;

import java.util.function.Function;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ListCellRenderer;

/** Renders a list value as the text that a function gives for it. */
public final class SimpleListCellRenderer {
    private SimpleListCellRenderer() {
    }

    public static <T> ListCellRenderer<T> create(String nullValue, Function<? super T, String> getter) {
        DefaultListCellRenderer label = new DefaultListCellRenderer();
        return (list, value, index, selected, focus) -> label.getListCellRendererComponent(
                list, value == null ? nullValue : getter.apply(value), index, selected, focus);
    }
}
