// Stands in for the web service's content: categories, programs, exercises and videos, read
// from catalogue.json beside this class and written out as the app's Gson models read them.
package stubs.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Catalogue {

    static final class VideoData {
        long id;
        String name;
        String file;
        int size;
    }

    static final class ExerciseData {
        long id;
        long video;
        int duration;
        int restTime;
        int feetPosition;
        int frequency;
        int amplitude;
        boolean oscill8;
    }

    static final class ProgramData {
        long id;
        String title;
        String descriptionText;
        int level;
        boolean recommended;
        /** Set in the file for store programs; a model category's programs take the category's. */
        String model;
        String googleProductId;
        List<ExerciseData> exercises;
    }

    static final class CategoryData {
        long id;
        String title;
        String color;
        /** Null for store categories. */
        String model;
        boolean store;
        List<ProgramData> programs;
    }

    private static final class Data {
        List<VideoData> videos;
        List<CategoryData> categories;
    }

    final List<CategoryData> categories;
    final Map<Long, ProgramData> programs = new LinkedHashMap<>();
    final Map<Long, CategoryData> programCategory = new LinkedHashMap<>();
    private final Map<Long, VideoData> videosById = new LinkedHashMap<>();
    private final Map<String, VideoData> videosByFile = new LinkedHashMap<>();

    private Catalogue(Data data) {
        for (VideoData video : data.videos) {
            videosById.put(video.id, video);
            videosByFile.put(video.file, video);
        }
        categories = data.categories;
        for (CategoryData category : categories) {
            for (ProgramData program : category.programs) {
                if (program.model == null) {
                    program.model = category.model;
                }
                programs.put(program.id, program);
                programCategory.put(program.id, category);
            }
        }
    }

    static Catalogue load() {
        try (InputStream in = Catalogue.class.getResourceAsStream("catalogue.json");
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Catalogue(new Gson().fromJson(reader, Data.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    CategoryData category(long id) {
        for (CategoryData category : categories) {
            if (category.id == id) {
                return category;
            }
        }
        return null;
    }

    VideoData videoByFile(String file) {
        return videosByFile.get(file);
    }

    /** The generated content of a video file: size bytes that depend on the video's id. */
    static byte[] videoBytes(VideoData video) {
        byte[] bytes = new byte[video.size];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7 + video.id);
        }
        return bytes;
    }

    static String videoUrl(String baseUrl, VideoData video) {
        return baseUrl + "/videos/" + video.file;
    }

    /**
     * A category as Category reads it: id, title, color, videoPaths, totalVideosSize, and for a
     * model's category its programs too (what the download saves for offline use).
     */
    JsonObject categoryJson(CategoryData category, String baseUrl, Set<Long> favourites, Set<Long> purchased) {
        JsonObject json = new JsonObject();
        json.addProperty("id", category.id);
        json.addProperty("title", category.title);
        json.addProperty("color", category.color);

        Set<VideoData> videos = new LinkedHashSet<>();
        JsonArray programsJson = new JsonArray();
        for (ProgramData program : category.programs) {
            for (ExerciseData exercise : program.exercises) {
                videos.add(videosById.get(exercise.video));
            }
            programsJson.add(programJson(program, baseUrl, favourites, purchased));
        }
        if (!category.store) {
            json.add("programs", programsJson);
        }

        JsonArray videoPaths = new JsonArray();
        long totalSize = 0;
        for (VideoData video : videos) {
            videoPaths.add(videoUrl(baseUrl, video));
            totalSize += video.size;
        }
        json.add("videoPaths", videoPaths);
        json.addProperty("totalVideosSize", totalSize);
        return json;
    }

    /** A program as Program reads it, with the user's favourite and purchased flags. */
    JsonObject programJson(ProgramData program, String baseUrl, Set<Long> favourites, Set<Long> purchased) {
        JsonObject json = new JsonObject();
        json.addProperty("id", program.id);
        json.addProperty("title", program.title);
        json.addProperty("descriptionText", program.descriptionText);
        json.addProperty("level", program.level);
        json.addProperty("favourite", favourites.contains(program.id));
        json.addProperty("purchased", purchased.contains(program.id));
        if (program.googleProductId != null) {
            json.addProperty("googleProductId", program.googleProductId);
        }
        JsonArray exercises = new JsonArray();
        for (ExerciseData exercise : program.exercises) {
            JsonObject exerciseJson = new JsonObject();
            exerciseJson.addProperty("id", exercise.id);
            exerciseJson.addProperty("duration", exercise.duration);
            exerciseJson.addProperty("restTime", exercise.restTime);
            exerciseJson.addProperty("feetPosition", exercise.feetPosition);
            exerciseJson.addProperty("frequency", exercise.frequency);
            exerciseJson.addProperty("amplitude", exercise.amplitude);
            exerciseJson.addProperty("oscill8", exercise.oscill8);
            VideoData video = videosById.get(exercise.video);
            JsonObject videoJson = new JsonObject();
            videoJson.addProperty("id", video.id);
            videoJson.addProperty("name", video.name);
            videoJson.addProperty("videoUrl", videoUrl(baseUrl, video));
            exerciseJson.add("video", videoJson);
            exercises.add(exerciseJson);
        }
        json.add("exercises", exercises);
        return json;
    }

    JsonObject programsJson(List<ProgramData> list, String baseUrl, Set<Long> favourites, Set<Long> purchased) {
        JsonArray array = new JsonArray();
        for (ProgramData program : list) {
            array.add(programJson(program, baseUrl, favourites, purchased));
        }
        JsonObject json = new JsonObject();
        json.addProperty("totalCount", list.size());
        json.add("programs", array);
        return json;
    }

    List<ProgramData> programsOfModel(String model) {
        List<ProgramData> list = new ArrayList<>();
        for (ProgramData program : programs.values()) {
            if (model.equals(program.model)) {
                list.add(program);
            }
        }
        return list;
    }
}
