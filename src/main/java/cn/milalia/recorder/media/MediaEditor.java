package cn.milalia.recorder.media;

import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Cuts MP4 files (the clip trim of the editor) with the isoparser library */
public class MediaEditor {

	/** Writes src from startMs to endMs into dst; both cut points snap back to a key frame. */
	public void trimVideo(String src, String dst, int startMs, int endMs) throws Exception {
		// opened here so it can be closed: Movie itself has no close()
		DataSource ds = new FileDataSourceImpl(new File(src));
		FileOutputStream fos = null;
		boolean done = false;
		try {
			Movie movie = MovieCreator.build(ds);
			List<Track> tracks = movie.getTracks();
			movie.setTracks(new ArrayList<Track>());
			Track video = null;
			for (Track t : tracks) {
				if (video == null && "vide".equals(t.getHandler())) {
					video = t;
				}
			}
			if (video == null) {
				throw new IllegalArgumentException("No video track in " + src);
			}

			// snap to the video sync samples at or before startMs / endMs
			long scale = video.getTrackMetaData().getTimescale();
			long[] durations = video.getSampleDurations();
			long[] sync = video.getSyncSamples(); // 1-based, null: all are sync samples
			long startTicks = 0, endTicks = 0, ticks = 0;
			for (int i = 0, s = 0; i < durations.length; ticks += durations[i++]) {
				if (sync == null || (s < sync.length && sync[s] == i + 1)) {
					s++;
					if (ticks * 1000 <= (long) startMs * scale) {
						startTicks = ticks;
					}
					if (ticks * 1000 <= (long) endMs * scale) {
						endTicks = ticks;
					}
				}
			}
			if ((long) endMs * scale >= ticks * 1000) {
				endTicks = ticks;
			}
			double startSec = startTicks / (double) scale;
			double endSec = endTicks / (double) scale;
			if (endSec <= startSec) {
				throw new IllegalArgumentException("Nothing to keep between " + startMs + " and " + endMs + " ms");
			}

			// every track keeps the samples that start within [startSec, endSec)
			for (Track t : tracks) {
				long tScale = t.getTrackMetaData().getTimescale();
				long[] d = t.getSampleDurations();
				int from = d.length, to = d.length;
				long time = 0;
				for (int i = 0; i < d.length && to == d.length; time += d[i++]) {
					double sec = time / (double) tScale;
					if (from == d.length && sec >= startSec) {
						from = i;
					}
					if (sec >= endSec) {
						to = i;
					}
				}
				if (from < to) {
					movie.addTrack(new CroppedTrack(t, from, to));
				}
			}

			// the default BetterFragmenter makes no chunk (empty mdat) for a track of a single
			// key frame up to 1 s long, so plain 2 s chunks are used
			DefaultMp4Builder builder = new DefaultMp4Builder();
			builder.setFragmenter(new DefaultFragmenterImpl(2));
			fos = new FileOutputStream(dst);
			builder.build(movie).writeContainer(fos.getChannel());
			done = true;
		} finally {
			if (fos != null) {
				fos.close();
				if (!done) {
					new File(dst).delete(); // no half written file
				}
			}
			ds.close();
		}
	}
}
