/*
 * Turns strings with inline tags into JavaFX nodes for a TextFlow. append splits each string at
 * the tags matched by the annotation pattern. The text between tags becomes styled Text nodes or
 * Hyperlink nodes, and image tags become copies of declared inline images; all of these are queued
 * in nodes. Declared styles, images and the link adapter persist across appends until
 * clearReferences, while nodes accumulate until build moves them into a flow and empties the list.
 * Style and link state is reset at the start of every append, so it never carries from one string
 * to the next.
 */
package net.dalvavex.lib.javafx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({ "unused", "WeakerAccess" })
public class TextFlowBuilder {

    // Matches an unescaped tag: a letter selects a declared style, a digit inserts the image at
    // that index, @ opens a link, and an empty <> resets the style and closes any open link. A
    // backslash directly before < stops the match, so \<b> stays in the text.
    private static final Pattern annotation = Pattern.compile("(?<!\\\\)<(?:(?<style>[a-zA-Z])|(?<image>[0-9])|(?<href>@))?>");

    // Turns each escaped \< back into a plain < in emitted text; only a backslash directly before
    // < is removed.
    private static final Pattern escaped = Pattern.compile("\\\\<");

    private static final Predicate<String> mailto = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE).asMatchPredicate();

    public interface LinkAdapter {
        void onClick(@NotNull String href);
    }

    private LinkAdapter linkAdapter = null;

    // Indexed by the digit in an image tag; declareImage inserts rather than replaces.
    private final ArrayList<InlineImage> images = new ArrayList<>();

    // Maps single-letter tag names to CSS style class names.
    private final HashMap<String, String> styles = new HashMap<>();

    // Nodes produced by all appends since the last build, in display order.
    private final ArrayList<Node> nodes = new ArrayList<>();

    // Text collected while inLink; endHyperlink turns it into one Hyperlink.
    @NotNull
    private final StringBuilder currentLink = new StringBuilder();

    @Nullable
    private String currentStyle;

    // Position in the string being appended where the next text span starts; it is moved past each
    // tag.
    private int startIndex;

    private boolean inLink;

    public TextFlowBuilder() {

    }

    @NotNull
    public TextFlowBuilder declareLinkAdapter(@NotNull LinkAdapter linkAdapter) {

        this.linkAdapter = linkAdapter;

        return this;
    }

    // Inserts with ArrayList.add, so index must be in 0..size, and later images shift up.
    // Declaring A at 0 and then B at 0 gives [B, A], so <0> shows B and <1> shows A. The offset
    // becomes the baseline offset of every copy.
    @NotNull
    public TextFlowBuilder declareImage(@Nullable Image image, int index, int offset) {

        images.add(index, new InlineImage(image, offset));

        return this;
    }

    // Same as the Image overload, except that the ImageView constructor loads the picture from the
    // URL.
    @NotNull
    public TextFlowBuilder declareImage(@NotNull String url, int index, int offset) {

        images.add(index, new InlineImage(url, offset));

        return this;
    }

    // The name is the letter used in the tag; repeating a name replaces its earlier class.
    @NotNull
    public TextFlowBuilder declareStyle(@NotNull String styleClass, @NotNull String name) {

        styles.put(name, styleClass);

        return this;
    }

    // Drops the adapter, images and styles but keeps queued nodes; links already built keep their
    // handlers.
    @NotNull
    public TextFlowBuilder clearReferences() {

        linkAdapter = null;

        images.clear();

        styles.clear();

        return this;
    }

    @NotNull
    public TextFlowBuilder append(@NotNull String text, boolean newLine) {

        startIndex = 0;

        currentStyle = null;

        clearHyperlink();

        Matcher matcher = annotation.matcher(text);

        while (matcher.find()) {

            addTextSpan(text, matcher.start(), false);

            String imageIndex = matcher.group("image");

            String styleName = matcher.group("style");

            if (matcher.group("href") != null) {
                beginHyperlink();
            } else if (imageIndex != null) {
                // The matched digit becomes the list index; a digit with no image declared at that
                // index makes images.get throw IndexOutOfBoundsException.
                addImage("0123456789".indexOf(imageIndex));
            } else if (styleName != null) {
                // A letter with no declared style is still removed from the text and leaves the
                // current style unchanged.
                String style = styles.get(styleName);
                if (style != null) {
                    currentStyle = style;
                }
            } else {
                currentStyle = null;
                endHyperlink();
            }

            startIndex = matcher.end();
        }

        // Trailing text after the last tag; newLine forces this span to be made.
        addTextSpan(text, text.length(), newLine);

        endHyperlink();

        return this;
    }

    @NotNull
    public TextFlowBuilder append(@NotNull String text) {
        return this.append(text, false);
    }

    @NotNull
    public TextFlowBuilder appendLine(@NotNull String text) {
        return this.append(text, true);
    }

    // Replaces every child of the flow with the queued nodes, then empties the queue so the
    // builder can be reused while declared references stay. With null text, only nodes from
    // earlier appends are used.
    public void build(@NotNull TextFlow flow, @Nullable String text, boolean newLine) {

        if (text != null) {
            append(text, newLine);
        }

        flow.getChildren().setAll(nodes);

        nodes.clear();
    }

    public void build(@NotNull TextFlow flow, @Nullable String text) {
        build(flow, text, false);
    }

    public void build(@NotNull TextFlow flow) {
        build(flow, null, false);
    }

    // Emits the text from startIndex up to end, unescaped. Inside a link it only grows the link
    // text, so link text never gets a style class. An empty span is skipped unless newLine is set.
    private void addTextSpan(@NotNull String text, int end, boolean newLine) {

        if (startIndex < end || newLine) {

            String segment = escaped.matcher(text.substring(startIndex, end)).replaceAll("<");

            if (inLink) {

                currentLink.append(segment);

            } else {

                Text textNode = new Text();

                // The newline is added only to the final span, which is made even when empty, so it
                // comes after all text of the appended string. If that span falls inside a link, no
                // newline is added.
                textNode.setText(newLine ? (segment + "\n") : segment);

                if (currentStyle != null) {
                    textNode.getStyleClass().add(currentStyle);
                }

                nodes.add(textNode);
            }
        }
    }

    // Adds a fresh copy on each use because a JavaFX node can have only one parent, which lets the
    // same image tag appear several times.
    private void addImage(int index) {

        InlineImage image = images.get(index);

        if (image != null) {
            nodes.add(new InlineImage(image));
        }
    }

    private void clearHyperlink() {

        currentLink.setLength(0);

        inLink = false;
    }

    private void beginHyperlink() {

        inLink = true;
    }

    private void endHyperlink() {

        if (inLink) {

            if (currentLink.length() > 0) {

                String link = currentLink.toString();

                @NotNull String href, label;

                if (link.startsWith("http://")) {

                    href = link;
                    label = link.substring(7);

                } else if (link.startsWith("https://")) {

                    href = link;
                    label = link.substring(8);

                } else if (link.startsWith("mailto:")) {

                    href = link;
                    label = link.substring(7);

                } else if (mailto.test(link)) {

                    href = "mailto:" + link;
                    label = link;

                } else {
                    href = link;
                    label = link;
                }

                Hyperlink hyperlink = new Hyperlink(label);

                // The adapter is captured when the link is created, so a later declareLinkAdapter
                // call does not affect links already built. Without an adapter a click does nothing.
                if (this.linkAdapter != null) {
                    hyperlink.setOnAction(new ActionHandler(this.linkAdapter, href));
                }

                nodes.add(hyperlink);
            }

            clearHyperlink();
        }
    }

    // ImageView with a fixed baseline offset that TextFlow lines up with the text baseline. An
    // offset equal to the image height puts the image's bottom on the baseline, and a smaller
    // offset lowers the image below it.
    public static class InlineImage extends ImageView {

        private int offset;

        public InlineImage(int offset) {

            super();

            this.offset = offset;
        }

        public InlineImage(String url, int offset) {

            super(url);

            this.offset = offset;
        }

        public InlineImage(@Nullable Image image, int offset) {

            super(image);

            this.offset = offset;
        }

        /**
         * The copy shares the Image and offset but is a separate node.
         */
        public InlineImage(@NotNull InlineImage image) {

            super(image.getImage());

            this.offset = image.offset;
        }

        @Override
        public double getBaselineOffset() {

            return offset;
        }
    }

    // Binds a link's href to the adapter that was set when the link was built.
    private static class ActionHandler implements EventHandler<ActionEvent> {

        @NotNull
        private final LinkAdapter adapter;

        @NotNull
        private final String href;

        protected ActionHandler(@NotNull LinkAdapter adapter, @NotNull String href) {

            this.adapter = adapter;

            this.href = href;
        }

        @Override
        public void handle(ActionEvent event) {

            this.adapter.onClick(this.href);
        }
    }
}
