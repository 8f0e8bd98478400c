package com.oblalix.storageanalyzer.util;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalix.storageanalyzer.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * Collection of general static utility functions for the application.
 */
public class AppUtils {

    /**
     * Shows a size in a textview in a standard format.
     *
     * @param view the view to display the text in.
     * @param text the resource to of the text string to display, or 0 for none.
     * @param size the size to be formatted.
     * @param maxSize the size the largest file/folder available, or less than -1 to never show percentages
     */
    public static void showSizeText(TextView view, int text, long size, long maxSize) {
        // A size of -1 shows the unknown-size text instead of a number. When text is non-zero and
        // maxSize is -1 or above, the text resource must take two format arguments (size,
        // percent); otherwise it takes one. Example: size 512 with maxSize 2048 passes 25.0 to the
        // percent format.
        Resources res = view.getResources();

        String sizeText = formatSize(res, size);
        if (size == -1)
            sizeText = res.getString(R.string.topfolder_size_unknown);

        if (text > 0 && maxSize > -2) {
            String percentText = res.getString(R.string.topfolder_size_percent_unknown);
            // A maxSize of 0 or -1 keeps the unknown-percent text, which also avoids dividing by
            // zero.
            if (maxSize > 0) {
                double percent = ((double) size / (double) maxSize) * 100;
                percentText = String.format(res.getString(R.string.topfolder_size_percent), percent);
            }
            view.setText(String.format(res.getString(text), sizeText, percentText));
        } else if (text > 0) {
            view.setText(String.format(res.getString(text), sizeText));
        } else {
            view.setText(sizeText);
        }
    }

    /**
     * Formats a file size in bytes into a nice string (eg 3.45GB)
     *
     * @param res  resources to get translated strings from
     * @param size the size to format
     * @return the formatted string.
     */
    public static String formatSize(Resources res, long size) {
        // Each step divides by 1024 and moves to the next suffix, so the array runs upward from
        // the byte unit. Example: 3,620,000,000 divides three times to about 3.37, giving "3.37"
        // plus suffixes[3].
        float sizeFloat = size;
        if (sizeFloat < 0) // negative sizes are shown as zero
            sizeFloat = 0;

        String[] suffixes = res.getStringArray(R.array.size_suffixes);
        int suffixIndex = 0;
        while (sizeFloat >= 1024 && suffixIndex < suffixes.length - 1) {
            suffixIndex++;
            sizeFloat /= 1024;
        }
        @SuppressLint("DefaultLocale")
        String sizeString = new DecimalFormat("0.##").format(sizeFloat);
        return sizeString + suffixes[suffixIndex];
    }

    /**
     * Retrieves a list of strings from preferences, or returns an empty list if the preference
     * was not set.
     *
     * @param prefs the preferences to be retrieved from.
     * @param key   the key to retrieve.
     * @return the list found, though this may be empty.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static ArrayList<String> getStringList(SharedPreferences prefs, String key) {
        // The list may be stored either as a string set or as a single joined string
        ArrayList<String> out = new ArrayList<>();

        // getStringSet exists only from API 11. A value stored as a plain string throws
        // ClassCastException here, and the code falls through to the joined-string form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Set<String> excluded = prefs.getStringSet(key, null);
                if (excluded != null) {
                    out.addAll(excluded);
                    return out;
                }
            } catch (ClassCastException ignored) {
            }
        }

        String prevExcluded = null;
        try {
            prevExcluded = prefs.getString(key, null);
        } catch (ClassCastException ignored) {
            DebugLog.logDebug(DebugLog.miscTag, "Previous setting was NOT a string - ignoring");
        }
        if (prevExcluded != null) {
            // Splits the form written by putStringList: "a:\n:b" becomes [a, b]. TextUtils.split
            // returns no entries for an empty string, so a stored empty list reads back empty.
            out.addAll(Arrays.asList(TextUtils.split(prevExcluded, ":\n:")));
        }

        return out;
    }

    /**
     * Stores a list of strings into preferences.
     *
     * @param prefs  the preferences to be stored into.
     * @param key    the key to be stored under.
     * @param values the list of strings to be stored.
     */
    public static void putStringList(SharedPreferences prefs, String key, Iterable<String> values) {
        // This always stores a single string, never a string set. An element containing ":\n:"
        // would come back split into several entries.
        String joined = TextUtils.join(":\n:", values);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, joined);
        editor.apply();
    }

    /**
     * Reads a text file from the given path and returns the content as an array of strings
     * - one entry per line.
     *
     * @param path the path to the file to be read.
     * @return The list of strings - one per line.
     */
    public static ArrayList<String> readLines(String path) {
        // A missing or unreadable file yields the lines read so far, possibly none. Line
        // terminators are stripped.
        ArrayList<String> result = new ArrayList<>();
        try {
            File file = new File(path);
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                result.add(line);
            }
            br.close();
        } catch (IOException e) {
            DebugLog.logWarning(DebugLog.miscTag, "error reading lines from text file", e);
        }
        return result;
    }

    /**
     * Shows a toast with the given text resource.
     *
     * @param context the context to be used.
     * @param text    the text to be shown.
     */
    public static void showToastResource(Context context, int text) {
        showToast(context, context.getResources().getString(text));
    }

    /**
     * Shows a toast with the given text.
     *
     * @param context the context to be used.
     * @param text    the text to be shown.
     */
    public static void showToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Applies pseudo html-type markup to a given text string.
     *
     * @param input the input to be marked up.
     * @return a SpannableStringBuilder representing the same text with bold / enlarged / link spans
     * applied per the markup specification.
     */
    public static CharSequence applyMarkup(CharSequence input) {
        // Supports [b]..[/b], [big]..[/big] and [a]url[/a]. The tags are removed and the span
        // covers the inner text; for [a], the inner text is both the URL and the displayed text.
        // Unknown or unclosed tags are left in the text as typed.
        SpannableStringBuilder str = new SpannableStringBuilder(input);
        int pos = str.toString().indexOf("[");
        while (pos > -1) {
            int endPos = str.toString().indexOf("]", pos);
            if (endPos > -1) {
                String format = str.toString().substring(pos + 1, endPos);
                // Matches the first closing tag after the opening one, so the same tag cannot nest
                // inside itself.
                int endPos2 = str.toString().indexOf("[/" + format + "]", pos);
                if (endPos2 > -1) {
                    CharacterStyle span = null;
                    switch (format) {
                        case "b":
                            span = new StyleSpan(Typeface.BOLD);
                            break;
                        case "big":
                            span = new RelativeSizeSpan(2.0f);
                            break;
                        case "a":
                            String link = str.toString().substring(endPos + 1, endPos2);
                            span = new URLSpan(link) {
                                @Override
                                public void onClick(View v) {
                                    // Opens the link in any app that handles ACTION_VIEW. If none
                                    // does, it shows a toast instead of throwing.
                                    Context c = v.getContext();
                                    try {
                                        c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getURL())));
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(c, c.getResources().getString(R.string.about_link_failed), Toast.LENGTH_LONG).show();
                                        DebugLog.logWarning(DebugLog.miscTag, "error opening link", e);
                                    }
                                }
                            };
                            break;
                        default:
                            // unknown tag - skip past its opening bracket
                            pos = pos + 1;
                            break;
                    }
                    if (span != null) {
                        str.setSpan(span, endPos + 1, endPos2, 0);
                        // The closing tag is deleted first so the opening tag's indices stay
                        // valid. Its length is the name plus 3 for "[/" and "]". Example:
                        // "[b]Hi[/b]" sets bold on 3..5, deletes 5..9, then 0..3, leaving "Hi"
                        // bold.
                        str.delete(endPos2, endPos2 + format.length() + 3);
                        str.delete(pos, endPos + 1);
                    }
                } else {
                    // no closing tag - skip past this bracket
                    pos = pos + 1;
                }
            } else {
                pos = pos + 1;
            }
            // After a recognised tag, pos points at the unwrapped text, so tags nested inside it
            // are handled next.
            pos = str.toString().indexOf("[", pos);
        }
        return str;
    }

    /**
     * Given a view, returns its location as an offset accumulated through its parents, up to
     * and including the main overall layout (or the root if that is not found).
     *
     * @param view   the view whose offset is desired.
     * @param offset a two-element integer array to receive the normalized X and Y
     *               coordinates of the given view, in px.
     */
    public static void getOffsetFromRoot(View view, int[] offset) {
        // getLeft/getTop are relative to each parent, and scroll offsets are not subtracted. The
        // main overall layout's own offset is included before stopping. Non-View parents add
        // nothing, but the walk continues past them.
        offset[0] = view.getLeft();
        offset[1] = view.getTop();
        ViewParent curView = view.getParent();
        while (curView != null) {
            if (curView instanceof View) {
                View curAsView = (View) curView;
                offset[0] += curAsView.getLeft();
                offset[1] += curAsView.getTop();
                if (curAsView.getId() == R.id.main_overall_layout)
                    break;
            }
            curView = curView.getParent();
        }
    }

    /**
     * Runs commands through a new shell process.
     *
     * @param commands a sequence of commands to be run.
     * @return a ShellResult with details of success / failure.
     */
    public static ShellResult runShell(String... commands) {
        // If the shell cannot start or the wait is interrupted, the result stays unsuccessful with
        // empty output and error.
        ShellResult result = new ShellResult();
        Process p;

        try {
            p = Runtime.getRuntime().exec("sh");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            for (String tmpCmd : commands) {
                DebugLog.logDebug(DebugLog.rootTag, "running SH command: " + tmpCmd);
                os.writeBytes(tmpCmd + "\n");
            }
            // Without exit the shell keeps waiting for input and waitFor never returns.
            os.writeBytes("exit\n");
            os.flush();
            os.close();

            StringBuilder resultString = new StringBuilder();

            // Trimmed, and stored only when non-empty, so the "" defaults remain otherwise.
            String output = readStream(p.getInputStream()).trim();
            if (!TextUtils.isEmpty(output)) {
                result.output = output;
                resultString.append("Output from script:\n").append(output);
            }
            String error = readStream(p.getErrorStream()).trim();
            if (!TextUtils.isEmpty(error)) {
                result.error = error;
                resultString.append("\nError from script:\n").append(error);
            }
            p.waitFor();
            DebugLog.logDebug(DebugLog.rootTag, "result of script: " + p.exitValue());
            DebugLog.logDebug(DebugLog.rootTag, "output of script: " + resultString.toString());

            // The shell exits with the status of the last command it ran, so earlier failing
            // commands do not affect this.
            result.success = p.exitValue() == 0;
        } catch (IOException | InterruptedException e) {
            DebugLog.logDebug(DebugLog.rootTag, "error running command", e);
        }
        return result;
    }

    /**
     * Reads to end of stream in 10240-char chunks using the default charset, then closes the
     * reader.
     */
    private static String readStream(InputStream is) throws IOException {
        StringBuilder out = new StringBuilder();
        char[] buf = new char[10240];
        InputStreamReader rd = new InputStreamReader(is);
        int read;
        while ((read = rd.read(buf)) != -1) {
            out.append(buf, 0, read);
        }
        rd.close();
        return out.toString();
    }

    /**
     * Represents the result of running a shell script command.
     */
    public static class ShellResult {
        // success, or failure
        public boolean success = false;
        // any text output from the script
        public String output = "";
        // any text error from the script
        public String error = "";
    }
}
