/*
 * Shows one file at a time from the folder that is current in the app's active list source,
 * picking an image, player, text or empty view by the MIME type found from the file's extension.
 * Every button handler and the event handler go through findCurrentFolder, act on that folder, and
 * then call updateContent to rebuild the whole screen. No screen state is kept between rebuilds
 * apart from the overlay's hidden flag and the player. The player is created in onCreate before
 * the first rebuild, since updateContent and updateVisibility both use it.
 */
package com.oblalix.storageanalyzer.ui;

import events.MainListItemUpdatedEvent;

import files.FileNode;
import files.FolderNode;
import files.FolderSource;

import G5.l_2;

import lists.ListSource;

import logging.Logger;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.A0_2;
import com.google.android.exoplayer2.V_2;
import com.google.android.exoplayer2.ui.d_2;
import com.oblalix.storageanalyzer.R;
import com.oblalix.storageanalyzer.app.AnalyzerApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.greenrobot.eventbus.ThreadMode;

public class ActivityViewer extends AppCompatActivity {

    Logger.Tag logger = new Logger.Tag("slow_load");

    /**
     * One instance is shared by the player, text, image, overlay and scroll views, so its hidden
     * flag is a single toggle for the whole screen and a tap on any of them flips it. Hiding dims
     * mark and delete to 0.1 alpha, which leaves them tappable, and removes back, prev and menu
     * from the layout; showing again restores all of them.
     */
    private final View.OnClickListener overlayToggleListener = new View.OnClickListener() {
        private boolean hidden = false;

        @Override
        public void onClick(final View view) {
            hidden = !hidden;
            // This cast needs the layout's video view to be an InternalPlayerView; unlock on hide
            // and lock on show set its locked flag.
            final InternalPlayerView playerView = findViewById(R.id.imageViewerVideo);
            if (hidden) {
                findViewById(R.id.imageViewerMark).setAlpha(0.1f);
                findViewById(R.id.imageViewerDelete).setAlpha(0.1f);
                findViewById(R.id.imageViewerPrev).setVisibility(View.GONE);
                findViewById(R.id.buttonBrowserBack).setVisibility(View.GONE);
                findViewById(R.id.imageViewerMenu).setVisibility(View.GONE);
                playerView.unlock();
            } else {
                findViewById(R.id.imageViewerMark).setAlpha(1.0f);
                findViewById(R.id.imageViewerDelete).setAlpha(1.0f);
                findViewById(R.id.imageViewerPrev).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonBrowserBack).setVisibility(View.VISIBLE);
                findViewById(R.id.imageViewerMenu).setVisibility(View.VISIBLE);
                playerView.lock();
            }
        }
    };

    /**
     * Returns null unless the active source is a FolderSource whose current node is a FolderNode;
     * every caller treats null as no folder to act on or show.
     */
    private FolderNode findCurrentFolder() {
        final ListSource source = AnalyzerApp.getInstance().getListManager().getActiveSource();

        if (source instanceof FolderSource) {
            final FolderSource route = (FolderSource)source;
            if (route.getCurrent() instanceof FolderNode) {
                return (FolderNode)route.getCurrent();
            }
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_viewer);

        player = new A0_2.a_2(this).a();
        player.N(1);

        final d_2 playerView = findViewById(R.id.imageViewerVideo);
        playerView.setPlayer(player);
        playerView.setOnClickListener(overlayToggleListener);
        findViewById(R.id.textViewerText).setOnClickListener(overlayToggleListener);
        findViewById(R.id.imageViewerImage).setOnClickListener(overlayToggleListener);
        findViewById(R.id.textViewerOverlayContainer).setOnClickListener(overlayToggleListener);
        findViewById(R.id.textViewerScroll).setOnClickListener(overlayToggleListener);

        // Mark and delete handlers run the folder's action and then rebuild, so the shown file,
        // position text and button states match the folder after the action. With no folder the
        // tap does nothing.
        findViewById(R.id.imageViewerMark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final FolderNode f = findCurrentFolder();
                if (f != null) {
                    f.onMarkClicked();
                    updateContent();
                }
            }
        });

        // Returning true consumes the long press, so the plain click listener does not also fire.
        findViewById(R.id.imageViewerMark).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                final FolderNode f = findCurrentFolder();
                if (f != null) {
                    f.onMarkLongClicked();
                    updateContent();
                }
                return true;
            }
        });

        findViewById(R.id.imageViewerDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final FolderNode f = findCurrentFolder();
                if (f != null) {
                    f.onDeleteClicked();
                    updateContent();
                }
            }
        });

        findViewById(R.id.imageViewerDelete).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                final FolderNode f = findCurrentFolder();
                if (f != null) {
                    f.onDeleteLongClicked();
                    updateContent();
                }
                return true;
            }
        });

        // Moves the source one level up by making the folder's parent current; at a folder with no
        // parent nothing changes and no rebuild happens.
        findViewById(R.id.buttonBrowserBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ListSource source = AnalyzerApp.getInstance().getListManager().getActiveSource();

                if (source instanceof FolderSource) {
                    final FolderSource route = (FolderSource)source;
                    if (route.getCurrent() instanceof FolderNode) {
                        final FolderNode f = (FolderNode)route.getCurrent();
                        if (f != null && f.getParent() != null) {
                            route.setCurrent(f.getParent());
                            updateContent();
                        }
                    }
                }
            }
        });

        // The tapped view is passed to the folder's showMenu, and no rebuild follows here.
        findViewById(R.id.imageViewerMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final ListSource source = AnalyzerApp.getInstance().getListManager().getActiveSource();

                if (source instanceof FolderSource) {
                    final FolderSource route = (FolderSource)source;
                    if (route.getCurrent() instanceof FolderNode) {
                        final FolderNode f = (FolderNode)route.getCurrent();
                        if (f != null) {
                            f.showMenu(view);
                        }
                    }
                }
            }
        });

        // The first screen is built only after the listeners are wired and the player is attached
        // to its view.
        updateContent();
    }

    /**
     * Rebuilds the screen when a main list item update event arrives; the MAIN thread mode keeps
     * this view work on the main thread.
     */
    @l_2(threadMode = ThreadMode.MAIN)
    public void onMainListItemUpdated(final MainListItemUpdatedEvent event) {
        Logger.log(logger, "Updating due to main list updated - should be rare");
        updateContent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This is paired with the s call on the same object in onStop.
        G5.c_2.c().p(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        G5.c_2.c().s(this);
    }

    /**
     * When allDone is true, the current name and position texts are cleared and the all-done
     * message is shown. When it is false, those texts stay as set and the not-read message is
     * shown, which is what the read and display failures use.
     */
    private void showEmptyState(final boolean allDone) {
        final TextView empty = findViewById(R.id.textViewerEmpty);

        if (allDone) {
            final TextView currentText = findViewById(R.id.textViewerCurrent);
            final TextView leftText = findViewById(R.id.textViewerLeft);
            leftText.setText(null);
            currentText.setText(null);
            empty.setText(R.string.viewer_empty_all_done);
        } else {
            empty.setText(R.string.viewer_empty_not_read);
        }

        updateVisibility(empty);
    }

    /**
     * Exactly one of the image, video, text overlay and empty views stays visible, chosen by
     * matching ids with active. The text view itself is never toggled, only its overlay container,
     * so passing the text view shows the overlay. For example, active = empty makes the empty text
     * visible and the other three gone.
     */
    private void updateVisibility(final View active) {
        Logger.log(logger, "Setting correct visibility");
        final ImageView imageView = findViewById(R.id.imageViewerImage);
        final d_2 videoView = findViewById(R.id.imageViewerVideo);
        final TextView textView = findViewById(R.id.textViewerText);
        final View overlay = findViewById(R.id.textViewerOverlayContainer);
        final View empty = findViewById(R.id.textViewerEmpty);

        // Every switch away from the video view calls q0 on the player before the video view is
        // hidden.
        if (active.getId() != videoView.getId()) {
            player.q0();
        }

        imageView.setVisibility(active.getId() == imageView.getId() ? View.VISIBLE : View.GONE);
        videoView.setVisibility(active.getId() == videoView.getId() ? View.VISIBLE : View.GONE);
        overlay.setVisibility(active.getId() == textView.getId() ? View.VISIBLE : View.GONE);
        empty.setVisibility(active.getId() == empty.getId() ? View.VISIBLE : View.GONE);
    }

    A0_2 player;

    /**
     * This rebuilds the whole screen from the current folder's viewer file. No folder gives the
     * all-done empty state, and any exception the not-read state, both with prev and menu disabled.
     */
    private void updateContent() {
        final View prevButton = findViewById(R.id.buttonBrowserBack);
        final View menuButton = findViewById(R.id.imageViewerMenu);

        try {
            Logger.log(logger, "Starting to update view");
            final ImageView imageView = findViewById(R.id.imageViewerImage);
            final d_2 videoView = findViewById(R.id.imageViewerVideo);
            final TextView textView = findViewById(R.id.textViewerText);
            final TextView titleText = findViewById(R.id.imageViewerTitle);
            final TextView currentText = findViewById(R.id.textViewerCurrent);
            final TextView leftText = findViewById(R.id.textViewerLeft);
            final FolderNode f = findCurrentFolder();
            if (f != null) {
                titleText.setText(f.getTitle());

                Logger.log(logger, "Got folder");

                final FileNode n = f.getViewerFile();

                Logger.log(logger, "Got file");

                if (n != null) {
                    Logger.log(logger, "Getting name");
                    currentText.setText(n.getName());
                    Logger.log(logger, "Got name, getting position");
                    leftText.setText(f.getPositionText(n));

                    // A plain file is used directly when the node has one; otherwise the node's
                    // document file is fetched, and a null result leads to the not-read state.
                    final Z.a_2 file;
                    if (n.getFile() != null) {
                        file = Z.a_2.f(n.getFile());
                    } else {
                        Logger.log(logger, "Is doc file, fetching");
                        file = n.getDocumentFile(false);
                    }

                    Logger.log(logger, "Fetched the file: %s", n.getName());

                    if (file != null) {

                        final String name = n.getName().toString();

                        String mimeType = "";
                        // The extension is the text after the last dot, lowercased before lookup,
                        // so "Clip.Final.MP4" gives "mp4". A name with no dot, or one ending in a
                        // dot, gives an empty extension. In that case mimeType stays empty, no
                        // branch below matches, and the not-read state is shown.
                        String extension = name.lastIndexOf(".") > -1 ? name.substring(name.lastIndexOf(".") + 1) : "";
                        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                        if (m != null) {
                            mimeType = m;
                        }

                        // The stream is opened for every type and closed after the branch,
                        // although the video branch gives the player the URI and never reads the
                        // stream.
                        final InputStream is = AnalyzerApp.getInstance().getContentResolver().openInputStream(file.k());

                        Logger.log(logger, "Opened the file");

                        // Only the type prefix is checked, so image/png and image/jpeg both land
                        // here. A stream that cannot be decoded gives a null drawable and the
                        // not-read state.
                        if (mimeType.startsWith("image")) {
                            Logger.log(logger, "It's an image");
                            Drawable d = Drawable.createFromStream(is, n.getName().toString());
                            if (d != null) {
                                imageView.setImageDrawable(d);
                                updateVisibility(imageView);
                            } else {
                                showEmptyState(false);
                            }
                        } else if (mimeType.startsWith("video") || mimeType.startsWith("audio")) {
                            Logger.log(logger, "It's a video");
                            // attempt a video
                            final V_2 mediaItem = V_2.d(file.k());
                            player.m0(mediaItem);
                            player.f();
                            player.h();
                            updateVisibility(videoView);
                        } else if (mimeType.startsWith("text")) {
                            Logger.log(logger, "It's text");
                            // attempt text
                            final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            final StringBuilder sb = new StringBuilder();
                            String line;
                            // A newline is appended after each line, so line endings become "\n"
                            // and non-empty text always ends with one; the whole file is held in
                            // memory.
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                                sb.append("\n");
                            }
                            textView.setText(sb.toString());
                            updateVisibility(textView);
                        } else {
                            showEmptyState(false);
                        }
                        is.close();
                    } else {
                        showEmptyState(false);
                    }
                } else {
                    showEmptyState(true);
                }

                // Back is enabled only below the top folder, and menu only when at least one file
                // is marked; disabled buttons are dimmed to 0.3 alpha.
                prevButton.setEnabled(f.getParent() != null);
                prevButton.setAlpha(f.getParent() != null ? 1.0f : 0.3f);

                menuButton.setEnabled((f.getMarkedCount() > 0));
                menuButton.setAlpha((f.getMarkedCount() > 0) ? 1.0f : 0.3f);
            } else {
                showEmptyState(true);

                prevButton.setEnabled(false);
                prevButton.setAlpha(0.3f);

                menuButton.setEnabled(false);
                menuButton.setAlpha(0.3f);
            }
        } catch (Exception e) {
            // Any failure in lookup, opening or reading lands here, showing the not-read state and
            // disabling back and menu even when the folder has a parent.
            Logger.log(logger, "Could not show the file: %s", e);
            showEmptyState(false);

            prevButton.setEnabled(false);
            prevButton.setAlpha(0.3f);

            menuButton.setEnabled(false);
            menuButton.setAlpha(0.3f);
        }
    }
}
