/*
 * Stand-in for the app's music engine, the native library behind the Java side's `native`
 * methods (sequencer, scoring, score layout, keyboard-link and piano protocols). The real engine
 * is not part of this project and is not rebuilt here: this file keeps plain state instead of the
 * engine's work so that every job runs into it and back.
 * - A setter stores its value and the getter of the same name returns it; up/down/reset move a
 *   value one step and back to its default.
 * - Songs are Standard MIDI Files: an external path, or a record of InternalSongsData.bin
 *   (records of: name, NUL, 4-byte big-endian length, the file). The current song gives the
 *   length, ticks and measures that the position getters use, and its notes, which the keyboard
 *   guide lights and the keys played are scored against.
 * - Reading a song and a scored play post their logs through HTTPConnectionManager.
 * - Play runs in nPlayThread (blocking) from nStartPlayer until nStopPlayer or the song's end.
 * - The score draws a plain staff with the song's measures through DrawStaff's primitives.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define J(cls, name) JNICALL Java_jp_co_dradania_chordanaplay_lib_##cls##_##name
#define ENV JNIEnv *env, jobject self

/* ---------------------------------------------------------------- plain values by name */

typedef struct { const char *key; double value; } Slot;

static Slot defaults[] = {
    {"Tempo", 100}, {"AppVolume", 10}, {"RhythmTempo", 120}, {"SmartPhoneType", 1},
    {"KeyboardLinkSw", 0}, {"UseAppVolume", 1}, {"IsInForeGround", 1}, {"ChordNum", 1},
    {"StaffNum", 1}, {"LessonMode", 0}, {"ScoreFunction", 1},
    {"TimeStretchSampleRate", 44100},
};
static Slot slots[256];
static int slotCount;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static double *slot(const char *key) {
    for (int i = 0; i < slotCount; i++) {
        if (strcmp(slots[i].key, key) == 0) return &slots[i].value;
    }
    double value = 0;
    for (size_t i = 0; i < sizeof defaults / sizeof defaults[0]; i++) {
        if (strcmp(defaults[i].key, key) == 0) value = defaults[i].value;
    }
    slots[slotCount].key = key;
    slots[slotCount].value = value;
    return &slots[slotCount++].value;
}

static double get(const char *key) {
    pthread_mutex_lock(&lock);
    double v = *slot(key);
    pthread_mutex_unlock(&lock);
    return v;
}

static void put(const char *key, double v) {
    pthread_mutex_lock(&lock);
    *slot(key) = v;
    pthread_mutex_unlock(&lock);
}

static void step(const char *key, double by) { put(key, get(key) + by); }

static void reset(const char *key) {
    pthread_mutex_lock(&lock);
    double *v = slot(key);
    *v = 0;
    for (size_t i = 0; i < sizeof defaults / sizeof defaults[0]; i++) {
        if (strcmp(defaults[i].key, key) == 0) *v = defaults[i].value;
    }
    pthread_mutex_unlock(&lock);
}

#define SET(cls, name, key, T) JNIEXPORT void J(cls, name)(ENV, T v) { put(key, v); }
#define GET(cls, name, key, R) JNIEXPORT R J(cls, name)(ENV) { return (R)get(key); }
#define STEP(cls, name, key, by) JNIEXPORT void J(cls, name)(ENV) { step(key, by); }
#define RESET(cls, name, key) JNIEXPORT void J(cls, name)(ENV) { reset(key); }
#define NOP(cls, name) JNIEXPORT void J(cls, name)(ENV) {}
#define NOP1(cls, name, T) JNIEXPORT void J(cls, name)(ENV, T a) {}
#define NOP2(cls, name, T, U) JNIEXPORT void J(cls, name)(ENV, T a, U b) {}

/* ---------------------------------------------------------------- the current song */

typedef struct { int pitch; long start, end; } Note;

typedef struct {
    int loaded;
    int division;          /* ticks per quarter note */
    long endTick;          /* the last event's tick */
    double usPerQuarter;   /* first tempo, or 120 BPM */
    int beatNum, beatDen;  /* first time signature, or 4/4 */
    unsigned char *data;   /* the file itself, for keyboard-link transfer */
    long size;
    Note *notes;           /* in the order they start within each track */
    int noteCount;
} Song;

static Song song;
static char songNames[16][64];
static int songNameCount;
static char readName[64];  /* the song last asked for, and whether it was read */
static int readOk;

static long readVar(const unsigned char *p, long n, long *i) {
    long v = 0;
    while (*i < n) {
        unsigned char c = p[(*i)++];
        v = (v << 7) | (c & 0x7f);
        if (!(c & 0x80)) break;
    }
    return v;
}

static unsigned long be(const unsigned char *p, int n) {
    unsigned long v = 0;
    for (int i = 0; i < n; i++) v = (v << 8) | p[i];
    return v;
}

/* A note-on opens a note of its pitch; a note-off, a note-on of velocity 0 or the next note-on
 * of the pitch ends it. */
static void noteEvent(Song *s, int *open, int pitch, int on, long tick) {
    if (open[pitch] >= 0) {
        s->notes[open[pitch]].end = tick;
        open[pitch] = -1;
    }
    if (on) {
        if (s->noteCount % 64 == 0) s->notes = realloc(s->notes, sizeof(Note) * (s->noteCount + 64));
        s->notes[s->noteCount] = (Note){pitch, tick, tick};
        open[pitch] = s->noteCount++;
    }
}

/* Reads a Standard MIDI File into s; returns 0 unless it starts with a valid MThd header. */
static int parseMidi(const unsigned char *p, long n, Song *s) {
    if (n < 14 || memcmp(p, "MThd", 4) != 0 || be(p + 4, 4) < 6) return 0;
    s->division = (int)be(p + 12, 2) & 0x7fff;
    if (s->division == 0) return 0;
    s->endTick = 0;
    s->usPerQuarter = 500000;
    s->beatNum = 4;
    s->beatDen = 4;
    long pos = 8 + (long)be(p + 4, 4);
    int tempoSeen = 0, beatSeen = 0;
    while (pos + 8 <= n) {
        long len = (long)be(p + pos + 4, 4);
        long i = pos + 8, end = pos + 8 + len;
        if (end > n) end = n;
        if (memcmp(p + pos, "MTrk", 4) == 0) {
            long tick = 0;
            unsigned char status = 0;
            int open[128];
            memset(open, -1, sizeof open);
            while (i < end) {
                tick += readVar(p, end, &i);
                if (i >= end) break;
                if (p[i] & 0x80) status = p[i++];
                if (status == 0xff) {
                    unsigned char type = i < end ? p[i++] : 0;
                    long l = readVar(p, end, &i);
                    if (type == 0x51 && l == 3 && !tempoSeen && i + 3 <= end) {
                        s->usPerQuarter = (double)be(p + i, 3);
                        tempoSeen = 1;
                    } else if (type == 0x58 && l >= 2 && !beatSeen && i + 2 <= end) {
                        s->beatNum = p[i];
                        s->beatDen = 1 << p[i + 1];
                        beatSeen = 1;
                    }
                    i += l;
                } else if (status == 0xf0 || status == 0xf7) {
                    i += readVar(p, end, &i);
                } else if ((status & 0xf0) == 0xc0 || (status & 0xf0) == 0xd0) {
                    i += 1;
                } else {
                    int type = status & 0xf0;
                    if ((type == 0x80 || type == 0x90) && i + 2 <= end) {
                        noteEvent(s, open, p[i] & 0x7f, type == 0x90 && p[i + 1] != 0, tick);
                    }
                    i += 2;
                }
            }
            for (int k = 0; k < 128; k++) noteEvent(s, open, k, 0, tick);
            if (tick > s->endTick) s->endTick = tick;
        }
        pos = end;
    }
    return 1;
}

static unsigned char *readFile(const char *path, long *size) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *buf = malloc(n > 0 ? n : 1);
    if (fread(buf, 1, n, f) != (size_t)n) n = 0;
    fclose(f);
    *size = n;
    return buf;
}

static int loadSong(const unsigned char *p, long n) {
    Song s;
    memset(&s, 0, sizeof s);
    if (!parseMidi(p, n, &s)) {
        free(s.notes);
        return 0;
    }
    s.loaded = 1;
    s.data = malloc(n);
    memcpy(s.data, p, n);
    s.size = n;
    pthread_mutex_lock(&lock);
    free(song.data);
    free(song.notes);
    song = s;
    pthread_mutex_unlock(&lock);
    put("Position", 0);
    put("APosition", 0);
    put("BPosition", 1);
    put("FirstMeasure", 0);
    put("UpdateMusicalStuff", 1);
    return 1;
}

/* Visits the records of InternalSongsData.bin; returns the record count. */
static int internalSongs(const unsigned char *p, long n, int want, const unsigned char **out, long *outSize) {
    int count = 0;
    long i = 0;
    while (i < n) {
        const unsigned char *nul = memchr(p + i, 0, n - i);
        if (!nul || nul + 5 > p + n) break;
        long nameLen = nul - (p + i);
        long len = (long)be(nul + 1, 4);
        long start = nul + 5 - p;
        if (start + len > n) break;
        if (count < 16) {
            snprintf(songNames[count], sizeof songNames[count], "%.*s", (int)nameLen, p + i);
        }
        if (count == want) {
            *out = p + start;
            *outSize = len;
        }
        count++;
        i = start + len;
    }
    return count;
}

static long ticksPerMeasure(void) {
    return song.loaded ? (long)song.division * 4 * song.beatNum / song.beatDen : 1920;
}

static int totalMeasures(void) {
    long tpm = ticksPerMeasure();
    return song.loaded ? (int)((song.endTick + tpm - 1) / tpm) : 0;
}

static double totalSeconds(void) {
    return song.loaded ? (double)song.endTick / song.division * song.usPerQuarter / 1e6 : 0;
}

static long currentTick(void) { return (long)(get("Position") * song.endTick); }

static jobject appContext(JNIEnv *env) {
    jclass app = (*env)->FindClass(env, "jp/co/dradania/chordanaplay/lib/MyApp");
    return (*env)->CallStaticObjectMethod(env, app,
            (*env)->GetStaticMethodID(env, app, "getAppContext", "()Landroid/content/Context;"));
}

/* Posts a log through HTTPConnectionManager's static method of that name. */
static void postLog(JNIEnv *env, const char *method, const char *json) {
    jclass http = (*env)->FindClass(env, "jp/co/dradania/chordanaplay/lib/Manager/HTTPConnectionManager");
    (*env)->CallStaticVoidMethod(env, http, (*env)->GetStaticMethodID(env, http, method, "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, json));
}

/* ---------------------------------------------------------------- SongListManager */

JNIEXPORT void J(Manager_SongListManager, nInit)(ENV, jstring path) {
    put("SongListInit", 1);
}

JNIEXPORT jint J(Manager_SongListManager, nReadExternalMidiSong)(ENV, jstring jpath, jint index, jboolean legacy) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    long n = 0;
    unsigned char *p = readFile(path, &n);
    snprintf(readName, sizeof readName, "%s", strrchr(path, '/') ? strrchr(path, '/') + 1 : path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    int ok = readOk = p != NULL && loadSong(p, n);
    free(p);
    return ok;
}

JNIEXPORT jint J(Manager_SongListManager, nReadInternalMidiSong)(ENV, jstring jpath, jint index, jboolean legacy) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    long n = 0;
    unsigned char *p = readFile(path, &n);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!p) return 0;
    const unsigned char *midi = NULL;
    long size = 0;
    songNameCount = internalSongs(p, n, index, &midi, &size);
    snprintf(readName, sizeof readName, "%s", index >= 0 && index < songNameCount && index < 16 ? songNames[index] : "");
    int ok = readOk = midi != NULL && loadSong(midi, size);
    free(p);
    return ok;
}

JNIEXPORT jstring J(Manager_SongListManager, nGetInternalSongName)(ENV, jint index) {
    jobject ctx = appContext(env);
    jobject file = (*env)->CallObjectMethod(env, ctx,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ctx), "getFileStreamPath", "(Ljava/lang/String;)Ljava/io/File;"),
            (*env)->NewStringUTF(env, "InternalSongsData.bin"));
    jstring jpath = (*env)->CallObjectMethod(env, file,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, file), "getPath", "()Ljava/lang/String;"));
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    long n = 0;
    unsigned char *p = readFile(path, &n);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    const unsigned char *midi;
    long size;
    songNameCount = p ? internalSongs(p, n, -1, &midi, &size) : 0;
    free(p);
    return (*env)->NewStringUTF(env, index >= 0 && index < songNameCount && index < 16 ? songNames[index] : "");
}

JNIEXPORT void J(Manager_SongListManager, nProcUploadAppLog)(ENV) {
    char json[128];
    snprintf(json, sizeof json, "{\"song\":\"%s\",\"read\":%d}", readName, readOk);
    postLog(env, "HTTPrequesAppLogUp", json);
}
NOP(Manager_SongListManager, nCreateExternalMidiDataList)
JNIEXPORT jstring J(Manager_SongListManager, nGetExternalMidiDataName)(ENV, jint i) { return (*env)->NewStringUTF(env, ""); }
GET(Manager_SongListManager, nGetExternalMidiDataCount, "ExternalMidiDataCount", jint)
SET(Manager_SongListManager, nSetSongSetId, "SongSetId", jint)

/* ---------------------------------------------------------------- play state */

static volatile int playing, playThreadRun, rhythmPlaying;
static long guideTick;  /* the tick the keyboard guide last went up to */

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static jboolean isPlaying(void) { return playing != 0; }

JNIEXPORT void J(Manager_SongPlayerManager, nCreatePlayer)(ENV, jstring path) { put("PlayerCreated", 1); }

JNIEXPORT void J(Manager_SongPlayerManager, nStartPlayer)(ENV) {
    if (song.loaded) {
        playing = 1;
        put("Scoring", get("ScoreFunction"));
        put("ScoringPerfect", 0);
        put("ScoringGood", 0);
        put("ScoringMiss", 0);
        guideTick = currentTick() - 1;
    }
}

/* Advances the position in real time, scaled by the tempo setting, until stopped or the end. */
JNIEXPORT void J(Manager_SongPlayerManager, nPlayThread)(ENV) {
    playThreadRun = 1;
    double last = now();
    while (playing && song.loaded) {
        usleep(10000);
        double t = now(), length = totalSeconds();
        double pos = get("Position") + (length > 0 ? (t - last) * get("Tempo") / 100 / length : 1);
        last = t;
        if (get("ABRepeat") != 0 && pos >= get("BPosition")) {
            pos = get("APosition");
            put("PianoRollBGUpdate", 1);
            jclass cls = (*env)->GetObjectClass(env, self);
            (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "jniDrawABRepeat", "()V"));
        }
        if (pos >= 1) {
            pos = 1;
            playing = 0;
        }
        int measure = (int)(pos * song.endTick / ticksPerMeasure());
        if (measure != (int)(get("Position") * song.endTick / ticksPerMeasure())) put("UpdateMusicalStuff", 1);
        put("Position", pos);
    }
    playing = 0;
    playThreadRun = 0;
}

JNIEXPORT void J(Manager_SongPlayerManager, nStopPlayer)(ENV) { playing = 0; }

/* Whether the hand guide takes the pitch: both hands, the right from middle C up, the left below. */
static int guided(int pitch) {
    int hand = (int)get("HandGuide");
    return hand == 0 || (hand == 1) == (pitch >= 60);
}

/* With the finger guide on, puts out the guided notes that ended since the last pass (0) and
 * lights those that started (1 right, 2 left). */
JNIEXPORT void J(Manager_SongPlayerManager, nProcUpdateKeyboardGuide)(ENV) {
    long tick = currentTick(), last = guideTick <= tick ? guideTick : tick - 1;
    guideTick = tick;
    if (!song.loaded || get("AppFingerGuideSw") == 0) return;
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID guide = (*env)->GetStaticMethodID(env, cls, "jniUpdateKeyboardGuide", "(II)V");
    for (int i = 0; i < song.noteCount; i++) {
        Note n = song.notes[i];
        if (guided(n.pitch) && n.start <= last && n.end > last && n.end <= tick) {
            (*env)->CallStaticVoidMethod(env, cls, guide, n.pitch, 0);
        }
    }
    for (int i = 0; i < song.noteCount; i++) {
        Note n = song.notes[i];
        if (guided(n.pitch) && n.start > last && n.start <= tick && n.end > tick) {
            (*env)->CallStaticVoidMethod(env, cls, guide, n.pitch, n.pitch >= 60 ? 1 : 2);
        }
    }
}

JNIEXPORT void J(Manager_SongPlayerManager, nProcUploadUserAction)(ENV) {
    char json[128];
    snprintf(json, sizeof json, "{\"perfect\":%d,\"good\":%d,\"miss\":%d,\"points\":%d}", (int)get("ScoringPerfect"),
            (int)get("ScoringGood"), (int)get("ScoringMiss"), (int)get("ScoringPoints"));
    postLog(env, "HTTPrequestUserActionUp", json);
}

JNIEXPORT void J(Manager_SongPlayerManager, nSetPlayPosition)(ENV, jdouble p) {
    put("Position", p < 0 ? 0 : p > 1 ? 1 : p);
    put("FirstMeasure", (int)(get("Position") * song.endTick / ticksPerMeasure()));
    put("UpdateMusicalStuff", 1);
}

JNIEXPORT void J(Manager_SongPlayerManager, nSetStepLesson)(ENV, jbyteArray flags) {
    jbyte first = 0;
    if ((*env)->GetArrayLength(env, flags) > 0) (*env)->GetByteArrayRegion(env, flags, 0, 1, &first);
    put("StepLesson", first);
}

/* A Good counts half a Perfect. */
JNIEXPORT void J(Manager_SongPlayerManager, nProcScoringResult)(ENV) {
    double perfect = get("ScoringPerfect"), good = get("ScoringGood"), miss = get("ScoringMiss");
    put("ScoringPoints", perfect + good + miss > 0 ? 100 * (perfect + good / 2) / (perfect + good + miss) : 0);
}

JNIEXPORT jfloat J(Manager_SongPlayerManager, nGetTotalTime)(ENV) { return (jfloat)totalSeconds(); }
GET(Manager_SongPlayerManager, nIsScoring, "Scoring", jboolean)
GET(Manager_SongPlayerManager, nGetGetEmiLogDataOptOut, "GetEmiLogDataOptOut", jint)
JNIEXPORT void J(Manager_SongPlayerManager, nSetABRepeat)(ENV) { put("ABRepeat", get("ABRepeat") == 0); }
JNIEXPORT void J(Manager_SongPlayerManager, nSetAPosition)(ENV) { put("APosition", get("Position")); }
SET(Manager_SongPlayerManager, nSetBPosition, "BPosition", jdouble)
JNIEXPORT void J(Manager_SongPlayerManager, nSetBPositionOneMeas)(ENV) {
    put("BPosition", get("APosition") + (song.endTick > 0 ? (double)ticksPerMeasure() / song.endTick : 0));
}
GET(Manager_SongPlayerManager, nGetABRepeat, "ABRepeat", jboolean)

JNIEXPORT jboolean J(Manager_SongPlayerManager, nIsPlaying)(ENV) { return isPlaying(); }
JNIEXPORT jboolean J(Manager_FingerGuideManager, nIsPlaying)(ENV) { return isPlaying(); }
JNIEXPORT jboolean J(Manager_KeyboardLinkManager, nIsPlaying)(ENV) { return isPlaying(); }
JNIEXPORT jboolean J(Manager_KeyboardManager, nIsPlaying)(ENV) { return isPlaying(); }
JNIEXPORT jboolean J(Manager_MusicalStaffManager, nIsPlaying)(ENV) { return isPlaying(); }
JNIEXPORT jboolean J(Manager_PianoRollManager, nIsPlaying)(ENV) { return isPlaying(); }
JNIEXPORT jboolean J(Manager_ScoreCursorManager, nIsPlaying)(ENV) { return isPlaying(); }
JNIEXPORT jboolean J(Manager_TrackMonitorManager, nIsPlaying)(ENV) { return isPlaying(); }
JNIEXPORT jboolean J(NativePlugin_NativePluginScoreImage, nIsPlaying)(ENV) { return isPlaying(); }
JNIEXPORT jboolean J(NativePlugin_NativePluginSongPlayer, nIsPlaying)(ENV) { return isPlaying(); }
JNIEXPORT jboolean J(NativePlugin_NativePluginSongPlayer, nGetPlayerState)(ENV) { return isPlaying(); }
JNIEXPORT jboolean J(NativePlugin_NativePluginSongPlayer, nIsPlayThreadRun)(ENV) { return playThreadRun != 0; }
JNIEXPORT jboolean J(Manager_MidiConnectionManager, nIsPlayStatStop)(ENV) { return !isPlaying(); }

/* The guide threads wait here until play has started. */
static void waitPlaying(void) {
    for (int i = 0; i < 100 && !playing; i++) usleep(10000);
}
JNIEXPORT void J(Manager_FingerGuideManager, nWaitPlayerStatePlaying)(ENV) { waitPlaying(); }
JNIEXPORT void J(Manager_MusicalStaffManager, nWaitPlayerStatePlaying)(ENV) { waitPlaying(); }
JNIEXPORT void J(Manager_PianoRollManager, nWaitPlayerStatePlaying)(ENV) { waitPlaying(); }
JNIEXPORT void J(Manager_ScoreCursorManager, nWaitPlayerStatePlaying)(ENV) { waitPlaying(); }
JNIEXPORT void J(Manager_TrackMonitorManager, nWaitPlayerStatePlaying)(ENV) { waitPlaying(); }

JNIEXPORT jboolean J(Manager_KeyboardLinkManager, nIsCurrentSong)(ENV) { return song.loaded; }
JNIEXPORT jboolean J(Manager_MusicalStaffManager, nIsCurrentSong)(ENV) { return song.loaded; }
JNIEXPORT jboolean J(Manager_TrackMonitorManager, nIsCurrentSong)(ENV) { return song.loaded; }
JNIEXPORT jboolean J(NativePlugin_NativePluginPlaySetting, nIsCurrentSong)(ENV) { return song.loaded; }
JNIEXPORT jboolean J(NativePlugin_NativePluginSongPlayer, nIsCurrentSong)(ENV) { return song.loaded; }

/* ---------------------------------------------------------------- NativePluginSongPlayer */

SET(NativePlugin_NativePluginSongPlayer, nSetUseSssg, "UseSssg", jboolean)
NOP(NativePlugin_NativePluginSongPlayer, nPutAllNoteOff)
NOP(NativePlugin_NativePluginSongPlayer, nSendActiveSensing)
SET(NativePlugin_NativePluginSongPlayer, nSetBluetoothAudioConnection, "BluetoothAudioConnection", jint)
JNIEXPORT void J(NativePlugin_NativePluginSongPlayer, nInitCurrentSong)(ENV) {
    playing = 0;
    song.loaded = 0;
}
JNIEXPORT jlong J(NativePlugin_NativePluginSongPlayer, nGetCurrentTick)(ENV) { return currentTick(); }
JNIEXPORT jfloat J(NativePlugin_NativePluginSongPlayer, nGetPlayPosition)(ENV) { return (jfloat)get("Position"); }
JNIEXPORT jlong J(NativePlugin_NativePluginSongPlayer, nGetTickByMeasure)(ENV, jint m) { return (jlong)m * ticksPerMeasure(); }
NOP(NativePlugin_NativePluginSongPlayer, nUpdateScoringPoints)
GET(NativePlugin_NativePluginSongPlayer, nGetScoringPoints, "ScoringPoints", jfloat)
GET(NativePlugin_NativePluginSongPlayer, nGetScoringPerfect, "ScoringPerfect", jint)
GET(NativePlugin_NativePluginSongPlayer, nGetScoringGood, "ScoringGood", jint)
GET(NativePlugin_NativePluginSongPlayer, nGetScoringMiss, "ScoringMiss", jint)
JNIEXPORT jint J(NativePlugin_NativePluginSongPlayer, nGetTotalMeasure)(ENV) { return totalMeasures(); }
JNIEXPORT jint J(NativePlugin_NativePluginSongPlayer, nGetPlayerTempo)(ENV) {
    return song.loaded ? (jint)(60e6 / song.usPerQuarter * get("Tempo") / 100 + 0.5) : 0;
}
GET(NativePlugin_NativePluginSongPlayer, nGetPlayWait, "PlayWait", jint)
JNIEXPORT jint J(NativePlugin_NativePluginSongPlayer, nGetCurrentMeasure)(ENV) { return (jint)(currentTick() / ticksPerMeasure()); }

JNIEXPORT jint J(NativePlugin_NativePluginSongList, nGetMeasureNum)(ENV) { return totalMeasures(); }
JNIEXPORT void J(NativePlugin_NativePluginSongList, nSetMeasurePosition)(ENV, jint m) {
    put("Position", song.endTick > 0 ? (double)m * ticksPerMeasure() / song.endTick : 0);
    put("FirstMeasure", m);
    put("UpdateMusicalStuff", 1);
}

/* ---------------------------------------------------------------- play settings */

SET(NativePlugin_NativePluginPlaySetting, nSetAppFingerGuideSw, "AppFingerGuideSw", jboolean)
STEP(NativePlugin_NativePluginPlaySetting, nDownTranspose, "Transpose", -1)
STEP(NativePlugin_NativePluginPlaySetting, nUpTranspose, "Transpose", 1)
RESET(NativePlugin_NativePluginPlaySetting, nResetTranspose, "Transpose")
GET(NativePlugin_NativePluginPlaySetting, nGetTranspose, "Transpose", jint)
STEP(NativePlugin_NativePluginPlaySetting, nDownTempo, "Tempo", -1)
STEP(NativePlugin_NativePluginPlaySetting, nUpTempo, "Tempo", 1)
RESET(NativePlugin_NativePluginPlaySetting, nResetTempo, "Tempo")
GET(NativePlugin_NativePluginPlaySetting, nGetTempo, "Tempo", jint)
NOP(NativePlugin_NativePluginPlaySetting, nReleaseTempoButton)
JNIEXPORT void J(NativePlugin_NativePluginPlaySetting, nSetBothHandGuide)(ENV) { put("HandGuide", 0); }
JNIEXPORT void J(NativePlugin_NativePluginPlaySetting, nSetLeftHandGuide)(ENV) { put("HandGuide", 2); }
JNIEXPORT void J(NativePlugin_NativePluginPlaySetting, nSetRightHandGuide)(ENV) { put("HandGuide", 1); }
SET(NativePlugin_NativePluginPlaySetting, nSetStepLessonMode, "LessonMode", jint)

/* ---------------------------------------------------------------- score layout */

static void scoreChanged(void) { put("UpdateMusicalStuff", 1); }

JNIEXPORT void J(Manager_MusicalStaffManager, nInit)(ENV) {
    jclass cls = (*env)->GetObjectClass(env, self);
    put("ScoreWidth", (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, "scoreWidth", "I")));
    put("ScoreHeight", (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, "scoreHeight", "I")));
    scoreChanged();
}
SET(Manager_MusicalStaffManager, nSetViewType, "ViewType", jint)
GET(Manager_MusicalStaffManager, nGetViewType, "ViewType", jint)
SET(Manager_MusicalStaffManager, nSetExpand, "Expand", jint)
GET(Manager_MusicalStaffManager, nGetUpdateMusicalStuff, "UpdateMusicalStuff", jint)
SET(Manager_MusicalStaffManager, nSetUpdateMusicalStuff, "UpdateMusicalStuff", jint)
JNIEXPORT void J(Manager_MusicalStaffManager, nResetStaffInfo)(ENV, jint num, jint layer) {
    put("StaffNum", get("SmartPhoneType") == 1 ? num : layer);
    scoreChanged();
}
GET(Manager_MusicalStaffManager, nGetPlyInUpdate, "PlyUpdate", jint)
SET(Manager_MusicalStaffManager, nSetPlyUpdate, "PlyUpdate", jint)
JNIEXPORT void J(Manager_MusicalStaffManager, nUpdatePage)(ENV) { scoreChanged(); }
GET(Manager_MusicalStaffManager, nGetSmartPhoneType, "SmartPhoneType", jint)
JNIEXPORT void J(Manager_MusicalStaffManager, nSelectChord)(ENV, jint chord, jint flat) {
    put("SelectedChord", chord);
    put("ChordFlat", flat);
    scoreChanged();
}
JNIEXPORT void J(Manager_MusicalStaffManager, nSelectSpecifiedChord)(ENV, jint chord, jint nota, jint flat) {
    put("SelectedChord", chord);
    put("SelectedNota", nota);
    put("ChordFlat", flat);
    scoreChanged();
}
JNIEXPORT void J(Manager_MusicalStaffManager, nUpdateChordUserSelect)(ENV) { scoreChanged(); }

static int measuresPerLine(void) {
    int w = (int)get("ScoreWidth"), mw = 120 + (int)get("MeasureWidthStep") * 10;
    if (mw < 40) mw = 40;
    return w / mw > 0 ? w / mw : 1;
}
static void scrollMeasures(int by) {
    int first = (int)get("FirstMeasure") + by, last = totalMeasures() - 1;
    put("FirstMeasure", first > last ? (last > 0 ? last : 0) : first < 0 ? 0 : first);
    scoreChanged();
}
JNIEXPORT void J(Manager_MusicalStaffManager, nSwipeLeft)(ENV) { scrollMeasures(measuresPerLine()); }
JNIEXPORT void J(Manager_MusicalStaffManager, nSwipeRight)(ENV) { scrollMeasures(-measuresPerLine()); }
JNIEXPORT void J(Manager_MusicalStaffManager, nSwipeUp)(ENV) { scrollMeasures(measuresPerLine() * (int)get("StaffNum")); }
JNIEXPORT void J(Manager_MusicalStaffManager, nSwipeDown)(ENV) { scrollMeasures(-measuresPerLine() * (int)get("StaffNum")); }
JNIEXPORT void J(Manager_MusicalStaffManager, nPinchHorizonal)(ENV, jint d) { step("MeasureWidthStep", d > 0 ? 1 : d < 0 ? -1 : 0); scoreChanged(); }
JNIEXPORT void J(Manager_MusicalStaffManager, nPinchVertical)(ENV, jint d) { step("LineScaleStep", d > 0 ? 1 : d < 0 ? -1 : 0); scoreChanged(); }
JNIEXPORT void J(Manager_MusicalStaffManager, nChangeDisplayMode)(ENV, jint type) { put("ViewType", type); scoreChanged(); }
JNIEXPORT void J(Manager_MusicalStaffManager, nSetChordNum)(ENV, jint n) { put("ChordNum", n); scoreChanged(); }

JNIEXPORT void J(NativePlugin_NativePluginScoreImage, nSetResolution)(ENV, jint v) { put("Resolution", v); scoreChanged(); }
JNIEXPORT void J(NativePlugin_NativePluginScoreImage, nSetMeasureWidth)(ENV, jboolean v) { put("MeasureWidth", v); scoreChanged(); }
JNIEXPORT void J(NativePlugin_NativePluginScoreImage, nSetLineSeparate)(ENV, jboolean v) { put("LineSeparate", v); scoreChanged(); }
JNIEXPORT void J(NativePlugin_NativePluginScoreImage, nSetFingering)(ENV, jboolean v) { put("Fingering", v); scoreChanged(); }
SET(NativePlugin_NativePluginScoreImage, nSetScoreUpdate, "ScoreUpdate", jint)
GET(NativePlugin_NativePluginScoreImage, nGetScoreUpdate, "ScoreUpdate", jboolean)

static const char *roots[] = {"C", "D", "E", "F", "G", "A", "B"};
static const char *types[] = {"", "m", "7", "maj7", "m7", "sus4"};

/* Measure m of the score at (x, y) in score units, or -1. Chords sit one per measure: measure m
 * has the root roots[m % 7] and the type types[m % 3], both on the score and to Unity. */
JNIEXPORT jint J(NativePlugin_NativePluginScoreImage, nSearchChord)(ENV, jint x, jint y) {
    int w = (int)get("ScoreWidth"), h = (int)get("ScoreHeight"), per = measuresPerLine();
    if (!song.loaded || w <= 0 || h <= 0 || x < 0 || y < 0) return -1;
    int m = (int)get("FirstMeasure") + (y / h) * per + x / (w / per);
    return m < totalMeasures() ? m : -1;
}
JNIEXPORT jstring J(NativePlugin_NativePluginScoreImage, nGetChordRootName)(ENV, jint target, jint i) {
    return (*env)->NewStringUTF(env, roots[(i < 0 ? -i : i) % 7]);
}
JNIEXPORT jstring J(NativePlugin_NativePluginScoreImage, nGetChordTypeName)(ENV, jint target, jint i) {
    return (*env)->NewStringUTF(env, types[(i < 0 ? -i : i) % 3]);
}

/* ---------------------------------------------------------------- DrawStaff: a plain staff */

static void call(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
    (*env)->CallVoidMethodV(env, o, m, args);
    va_end(args);
}

static int lineSpace(void) {
    int h = (int)get("ScoreHeight") + (int)get("LineScaleStep") * 4;
    return h / 12 > 2 ? h / 12 : 2;
}
static int lineHeight(void) { return lineSpace() / 3 > 1 ? lineSpace() / 3 : 1; }
static int fontSize(void) { return lineSpace() * 3; }
static int staffTop(int row) { return row * (int)get("ScoreHeight") + lineSpace() * 4; }
static int measureX(int col) { return 10 + col * (((int)get("ScoreWidth") - 20) / measuresPerLine()); }

static void text(JNIEnv *env, jobject o, int x, int baseline, const char *s) {
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize)strlen(s));
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)strlen(s), (const jbyte *)s);
    call(env, o, "TextOut", "(II[BI)V", x, baseline - lineHeight() * 21 / 4, bytes, (jint)strlen(s));
}

/* Calls f(env, o, measure, row, col) for each measure shown. */
static void eachMeasure(JNIEnv *env, jobject o, void (*f)(JNIEnv *, jobject, int, int, int)) {
    if (!song.loaded) return;
    int per = measuresPerLine(), rows = (int)get("StaffNum"), total = totalMeasures();
    for (int row = 0; row < rows; row++) {
        for (int col = 0; col < per; col++) {
            int m = (int)get("FirstMeasure") + row * per + col;
            if (m < total) f(env, o, m, row, col);
        }
    }
}

/* The staff rows that MusicalStaffManager sized its view for. */
static int staffRows(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "jp/co/dradania/chordanaplay/lib/Manager/MusicalStaffManager");
    jobject manager = (*env)->CallStaticObjectMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "getInstance", "()Ljp/co/dradania/chordanaplay/lib/Manager/MusicalStaffManager;"));
    int h = (*env)->GetIntField(env, manager, (*env)->GetFieldID(env, cls, "viewScoreHeight", "I")), s = (int)get("ScoreHeight");
    return s > 0 && h / s > 0 ? h / s : 1;
}

JNIEXPORT void J(Score_DrawStaff, nDrawBgs)(ENV) {
    put("UpdateMusicalStuff", 0);
    put("StaffNum", staffRows(env));
    int w = (int)get("ScoreWidth"), rows = (int)get("StaffNum");
    for (int row = 0; row < rows; row++) {
        for (int i = 0; i < 5; i++) {
            int y = staffTop(row) + i * lineSpace();
            call(env, self, "StuffMoveAndLine", "(IIII)V", 10, y, w - 10, y);
        }
    }
}

static void measure(JNIEnv *env, jobject o, int m, int row, int col) {
    char num[16];
    int x = measureX(col), top = staffTop(row);
    call(env, o, "MoveToEx", "(III)V", x, top, 0);
    call(env, o, "LineCont", "(II)V", x, top + 2 * lineSpace());
    call(env, o, "LineTo", "(II)V", x, top + 4 * lineSpace());
    snprintf(num, sizeof num, "%d", m + 1);
    call(env, o, "select_PageFonts", "()V");
    call(env, o, "SetTextColor", "(I)V", 0x00000000);
    text(env, o, x + 2, top - lineSpace(), num);
}

JNIEXPORT void J(Score_DrawStaff, nDrawMeass)(ENV, jint page) { eachMeasure(env, self, measure); }

static void note(JNIEnv *env, jobject o, int m, int row, int col) {
    int x = (measureX(col) + measureX(col + 1)) / 2, y = staffTop(row) + 2 * lineSpace(), r = lineSpace() / 2 + 1;
    jclass pointClass = (*env)->FindClass(env, "jp/co/dradania/chordanaplay/lib/Score/POINT");
    jobjectArray points = (*env)->NewObjectArray(env, 4, pointClass, NULL);
    int xs[4] = {x - r, x, x + r, x}, ys[4] = {y, y - r, y, y + r};
    for (int i = 0; i < 4; i++) {
        jobject p = (*env)->AllocObject(env, pointClass);
        (*env)->SetIntField(env, p, (*env)->GetFieldID(env, pointClass, "x", "I"), xs[i]);
        (*env)->SetIntField(env, p, (*env)->GetFieldID(env, pointClass, "y", "I"), ys[i]);
        (*env)->SetObjectArrayElement(env, points, i, p);
    }
    call(env, o, "Polygon", "([Ljp/co/dradania/chordanaplay/lib/Score/POINT;I)V", points, 4);
    if (col + 1 < measuresPerLine() && m + 1 < totalMeasures()) {
        int x2 = (measureX(col + 1) + measureX(col + 2)) / 2;
        call(env, o, "Arc", "(IIIIIIII)V", x, y + r, x2, y + r + lineSpace(), 0, 0, 0, 0);
    }
    if (get("Fingering") != 0) {
        call(env, o, "select_FingerFonts", "()V");
        text(env, o, x - r, staffTop(row) - 1, "1");
    }
}

JNIEXPORT void J(Score_DrawStaff, nDrawNotes)(ENV, jint page) {
    int rows = (int)get("StaffNum");
    if (song.loaded) {
        for (int row = 0; row < rows; row++) {
            call(env, self, "select_NoteFonts", "()V");
            call(env, self, "SetTextColor", "(I)V", 0x00000000);
            text(env, self, 12, staffTop(row) + 3 * lineSpace(), "G");
        }
    }
    eachMeasure(env, self, note);
}

static void chord(JNIEnv *env, jobject o, int m, int row, int col) {
    char name[16];
    int i = m % 7;
    snprintf(name, sizeof name, "%s%s", roots[i], types[m % 3]);
    call(env, o, "select_ChordFonts", "()V");
    call(env, o, "SetTextColor", "(I)V", m == (int)get("SelectedChord") ? 0x000000ff : 0x00333333);
    text(env, o, measureX(col) + 4, staffTop(row) - lineSpace() * 2, name);
}

JNIEXPORT void J(Score_DrawStaff, nDrawChord)(ENV) { eachMeasure(env, self, chord); }

/* The A-B repeat range as a bar under the staff, with a slur over it. */
JNIEXPORT void J(Score_DrawStaff, nDrawPedal)(ENV) {
    if (!song.loaded || get("ABRepeat") == 0) return;
    int per = measuresPerLine(), first = (int)get("FirstMeasure");
    int a = (int)(get("APosition") * song.endTick / ticksPerMeasure()) - first;
    int b = (int)(get("BPosition") * song.endTick / ticksPerMeasure()) - first;
    if (a < 0) a = 0;
    if (b > per) b = per;
    if (a >= b) return;
    int bottom = staffTop(0) + 5 * lineSpace();
    call(env, self, "Rectangle", "(IIII)V", measureX(a), bottom, measureX(b), bottom + 2);
    call(env, self, "MXmlBezier", "(FFFFF)V", (float)measureX(a), (float)staffTop(0),
            (float)measureX(b), (float)(staffTop(0) - lineSpace()), (float)(staffTop(0) - lineSpace() / 2));
}

JNIEXPORT jint J(Score_DrawStaff, nGetLineHeight)(ENV) { return lineHeight(); }
JNIEXPORT jint J(Score_DrawStaff, nGetFontSize)(ENV) { return fontSize(); }

/* ---------------------------------------------------------------- piano roll, cursor, guides */

NOP(Manager_PianoRollManager, nInitialize)
NOP1(Manager_PianoRollManager, nDraw, jboolean)
GET(Manager_PianoRollManager, nGetSkipTickFixed, "SkipTickFixed", jint)
SET(Manager_PianoRollManager, nSetSkipTickFixed, "SkipTickFixed", jint)
GET(Manager_PianoRollManager, nGetPianoRollBGUpdate, "PianoRollBGUpdate", jint)
SET(Manager_PianoRollManager, nSetPianoRollBGUpdate, "PianoRollBGUpdate", jint)
NOP(Manager_PianoRollManager, nUpdate)
NOP(Manager_PianoRollManager, nDrawFromNative)
NOP1(Manager_ScoreCursorManager, nUpdate, jint)
NOP(Manager_ScoreCursorManager, nResetXPrevPlayPointer)
SET(Manager_ScoreCursorManager, nUpdateHeight, "CursorHeight", jfloat)
SET(Manager_ScoreCursorManager, nUpdateVerticalMargin, "CursorVerticalMargin", jfloat)
NOP(Manager_FingerGuideManager, nUpdate)
NOP(Manager_TrackMonitorManager, nUpdate)
SET(Manager_TrackMonitorManager, nSetTrackMonitor, "TrackMonitor", jboolean)
JNIEXPORT void J(Manager_TrackMonitorManager, nSetLeftHand)(ENV, jint track, jboolean a, jboolean b) { put("LeftHandTrack", track); }
JNIEXPORT void J(Manager_TrackMonitorManager, nSetRightHand)(ENV, jint track, jboolean a, jboolean b) { put("RightHandTrack", track); }
JNIEXPORT jint J(Manager_TrackMonitorManager, nGetTrackCount)(ENV) { return song.loaded ? 4 : 0; }
/* The song's notes are all on its first track, which has played once the position moved. */
JNIEXPORT jboolean J(Manager_TrackMonitorManager, nIsMidiEvent)(ENV, jint i) { return song.loaded && i == 0 && get("Position") > 0; }

/* ---------------------------------------------------------------- keyboard and MIDI in */

static volatile unsigned char pitchOn[128];

GET(Manager_KeyboardManager, nGetChannelForUserPlay, "ChannelForUserPlay", jint)
/* A note played on the keyboard: while playing, a note-on is Perfect when a note of its pitch
 * starts within a sixteenth of the play position, Good within an eighth, otherwise a Miss. */
JNIEXPORT void J(Manager_KeyboardManager, nPutMidi2Sssg)(ENV, jbyteArray midi) {
    jbyte b[3] = {0, 0, 0};
    (*env)->GetByteArrayRegion(env, midi, 0, (*env)->GetArrayLength(env, midi) < 3 ? 0 : 3, b);
    if ((b[0] & 0xf0) != 0x90 || b[2] == 0 || !isPlaying()) return;
    long tick = currentTick(), nearest = -1;
    for (int i = 0; i < song.noteCount; i++) {
        long d = labs(song.notes[i].start - tick);
        if (song.notes[i].pitch == b[1] && (nearest < 0 || d < nearest)) nearest = d;
    }
    step(nearest >= 0 && nearest <= song.division / 4 ? "ScoringPerfect"
            : nearest >= 0 && nearest <= song.division / 2 ? "ScoringGood" : "ScoringMiss", 1);
}
GET(Manager_KeyboardManager, nGetLessonMode, "LessonMode", jint)
JNIEXPORT jboolean J(Manager_KeyboardManager, nIsLessonComplete)(ENV) { return get("Position") >= 1; }
JNIEXPORT jlong J(Manager_KeyboardManager, nGetPlayerNowTick)(ENV) { return currentTick(); }

JNIEXPORT void J(Manager_MidiConnectionManager, nMidiInputProcSysEx)(ENV, jbyteArray data) {
    put("SysExLength", (*env)->GetArrayLength(env, data));
}
JNIEXPORT void J(Manager_MidiConnectionManager, nMidiInputProcDamper)(ENV, jbyteArray data) {
    jbyte b[3];
    (*env)->GetByteArrayRegion(env, data, 0, 3, b);
    put("Damper", b[2]);
}
GET(Manager_MidiConnectionManager, nGetOnMidiInCnt, "OnMidiInCnt", jint)
JNIEXPORT void J(Manager_MidiConnectionManager, nAddMidiInCnt)(ENV, jint n) { step("MidiInCnt", n); }
NOP(Manager_MidiConnectionManager, nInit)
/* Also forgets the keys held, so that each is struck anew. */
JNIEXPORT void J(Manager_MidiConnectionManager, nPutResetAllController)(ENV) {
    put("Damper", 0);
    memset((void *)pitchOn, 0, sizeof pitchOn);
}
GET(Manager_MidiConnectionManager, nGetBTconnection, "BTconnection", jint)
JNIEXPORT void J(Manager_MidiConnectionManager, nSetBTconnection)(ENV) { put("BTconnection", 1); }
JNIEXPORT void J(Manager_MidiConnectionManager, nResetBTconnection)(ENV) { put("BTconnection", 0); }
SET(Manager_MidiConnectionManager, nSetLocalControl, "LocalControl", jint)
JNIEXPORT jint J(Manager_MidiConnectionManager, nGetMidiInPitchCheck)(ENV, jint key) { return pitchOn[key & 127]; }
JNIEXPORT jint J(Manager_MidiConnectionManager, nSetMidiInPitchCheck)(ENV, jint key, jint sw) {
    pitchOn[key & 127] = (unsigned char)sw;
    return sw;
}

GET(NativePlugin_NativePluginMIDI, nIsConnectedBluetoothMIDIDevice, "BTconnection", jboolean)
/* 1 adds a millisecond, 2 takes one away, 3 resets the offset. */
JNIEXPORT void J(NativePlugin_NativePluginMIDI, nSetBleMidiOffsetTime)(ENV, jint op) {
    if (op == 3) reset("BleMidiOffsetTime");
    else step("BleMidiOffsetTime", op == 1 ? 1 : -1);
}
NOP2(NativePlugin_NativePluginMIDI, nLogManualUp, jint, jstring)

/* ---------------------------------------------------------------- keyboard link over audio */

static unsigned short ring[4096];
static int ringHead, ringTail;
static const int beats[][2] = {{4, 4}, {3, 4}, {2, 4}, {6, 8}};
static double rhythmStart;

/* The selected rhythm's beat. */
JNIEXPORT void J(Manager_KeyboardLinkManager, nGetBeat)(ENV, jintArray num, jintArray den) {
    int i = (int)get("Rhythm") & 3;
    jint n = beats[i][0], d = beats[i][1];
    (*env)->SetIntArrayRegion(env, num, 0, 1, &n);
    (*env)->SetIntArrayRegion(env, den, 0, 1, &d);
}
JNIEXPORT jint J(Manager_KeyboardLinkManager, nGetDataSize)(ENV) { return song.loaded ? (jint)song.size : 0; }
GET(Manager_KeyboardLinkManager, nGetSNstart, "SNstart", jint)
SET(Manager_KeyboardLinkManager, nSetSNstart, "SNstart", jint)
SET(Manager_KeyboardLinkManager, nSetKeyboardLinkSw, "KeyboardLinkSw", jint)
SET(Manager_KeyboardLinkManager, nSelectRhythm, "Rhythm", jint)
/* The rhythm whose beat is the current song's, or 0. */
JNIEXPORT jint J(Manager_KeyboardLinkManager, nGetRecommendedRhythmIndex)(ENV) {
    for (int i = 0; song.loaded && i < 4; i++) {
        if (beats[i][0] == song.beatNum && beats[i][1] == song.beatDen) return i;
    }
    return 0;
}
GET(Manager_KeyboardLinkManager, nGetTempo, "RhythmTempo", jdouble)
SET(Manager_KeyboardLinkManager, nSetWaveAmp, "WaveAmp", jint)
SET(Manager_KeyboardLinkManager, nChangeDataType, "KBDataType", jint)
NOP(Manager_KeyboardLinkManager, nTerminateTransferScreen)
JNIEXPORT jboolean J(Manager_KeyboardLinkManager, nRhythmInitialize)(ENV) { return JNI_TRUE; }
SET(Manager_KeyboardLinkManager, nSetAmpofKeyboardLinkData, "AmpofKeyboardLinkData", jshort)
JNIEXPORT void J(Manager_KeyboardLinkManager, nPlayRhythm)(ENV) {
    rhythmStart = now();
    rhythmPlaying = 1;
}
/* One measure of the selected rhythm at the rhythm tempo. */
JNIEXPORT void J(Manager_KeyboardLinkManager, nPlayThread)(ENV) {
    while (rhythmPlaying && now() - rhythmStart < beats[(int)get("Rhythm") & 3][0] * 60.0 / get("RhythmTempo")) {
        usleep(10000);
    }
    rhythmPlaying = 0;
}
/* At 1200 bytes a second over audio. */
JNIEXPORT jfloat J(Manager_KeyboardLinkManager, nGetTransferTime)(ENV) { return song.loaded ? song.size / 1200.0f : 0; }
GET(Manager_KeyboardLinkManager, nGetSendActiveSensing, "SendActiveSensing", jint)
GET(Manager_KeyboardLinkManager, nGetInTransRepeat, "InTransRepeat", jint)
GET(Manager_KeyboardLinkManager, nGetDataWaveLengthType, "DataWaveLengthType", jint)
GET(Manager_KeyboardLinkManager, nGetTransRepeat, "TransRepeat", jint)
STEP(Manager_KeyboardLinkManager, nDownAppVolume, "AppVolume", -1)
STEP(Manager_KeyboardLinkManager, nUpAppVolume, "AppVolume", 1)
GET(Manager_KeyboardLinkManager, nGetAppVolume, "AppVolume", jint)
SET(Manager_KeyboardLinkManager, nSetAppVolume, "AppVolume", jint)
RESET(Manager_KeyboardLinkManager, nResetAppVolume, "AppVolume")
JNIEXPORT void J(Manager_KeyboardLinkManager, nInitKeyboardLink)(ENV) { ringHead = ringTail = 0; }
JNIEXPORT void J(Manager_KeyboardLinkManager, nPushKLRing)(ENV, jchar c) {
    pthread_mutex_lock(&lock);
    ring[ringHead] = c;
    ringHead = (ringHead + 1) % 4096;
    if (ringHead == ringTail) ringTail = (ringTail + 1) % 4096;
    pthread_mutex_unlock(&lock);
}
/* The oldest byte pushed, or 0 when the ring is empty. */
JNIEXPORT jchar J(Manager_KeyboardLinkManager, nPopKLRing)(ENV) {
    pthread_mutex_lock(&lock);
    jchar c = 0;
    if (ringTail != ringHead) {
        c = ring[ringTail];
        ringTail = (ringTail + 1) % 4096;
    }
    pthread_mutex_unlock(&lock);
    return c;
}
JNIEXPORT jchar J(Manager_KeyboardLinkManager, nGetChecksum)(ENV, jchar c) { return (jchar)(~c & 0x7f); }
JNIEXPORT jchar J(Manager_KeyboardLinkManager, nGetEachSongData)(ENV, jlong k) {
    return song.loaded && k >= 0 && k < song.size ? song.data[k] : 0;
}
SET(Manager_KeyboardLinkManager, nSetChannelForSN, "ChannelForSN", jint)
NOP(Manager_KeyboardLinkManager, nResetStepForSN)
SET(Manager_KeyboardLinkManager, nSetPolyLimit, "PolyLimit", jboolean)
SET(Manager_KeyboardLinkManager, nSetFreqForSN, "FreqForSN", jint)
JNIEXPORT jint J(Manager_KeyboardLinkManager, nSetInLevelSetting)(ENV, jint v) { put("InLevelSetting", v); return v; }
GET(Manager_KeyboardLinkManager, nGetInLevelSetting, "InLevelSetting", jint)
/* The device volume is taken as it is: the answer is never the minimum, 0. */
JNIEXPORT jint J(Manager_KeyboardLinkManager, nSetDeviceVolume)(ENV, jfloat v) { put("DeviceVolume", v); return 1; }
GET(Manager_KeyboardLinkManager, nGetUseAppVolume, "UseAppVolume", jint)
SET(Manager_KeyboardLinkManager, nSetUseAppVolume, "UseAppVolume", jint)
GET(Manager_KeyboardLinkManager, nGetIsInForeGround, "IsInForeGround", jint)
GET(Manager_KeyboardLinkManager, nGetCalibrationStep, "CalibrationStep", jint)
GET(Manager_KeyboardLinkManager, nGetDoModeCheck, "DoModeCheck", jint)
GET(Manager_KeyboardLinkManager, nGetLevelLimitOn, "LevelLimitOn", jint)
SET(Manager_KeyboardLinkManager, nSetLevelLimitOn, "LevelLimitOn", jint)
GET(Manager_KeyboardLinkManager, nGetLevelLimitValue, "LevelLimitValue", jint)
SET(Manager_KeyboardLinkManager, nSetKBDataType, "KBDataType", jint)
GET(Manager_KeyboardLinkManager, nGetKBDataType, "KBDataType", jint)
SET(Manager_KeyboardLinkManager, nSetLeftHandMode, "LeftHandMode", jint)
SET(Manager_KeyboardLinkManager, nSetInPreTransfer, "InPreTransfer", jint)
GET(Manager_KeyboardLinkManager, nGetInPreTransfer, "InPreTransfer", jint)
SET(Manager_KeyboardLinkManager, nSetInTransRepeat, "InTransRepeat", jint)
SET(Manager_KeyboardLinkManager, nSetKeyboardLinkNRTSw, "KeyboardLinkNRTSw", jint)
/* The stand-in sends what is pushed at once, so the transfer ends when the pushing does. */
JNIEXPORT void J(Manager_KeyboardLinkManager, nSetKeyboardLinkNRTpush)(ENV, jint v) {
    put("KeyboardLinkNRTpush", v);
    if (v == 0) put("KeyboardLinkNRTSw", 0);
}
GET(Manager_KeyboardLinkManager, nGetKeyboardLinkNRTSw, "KeyboardLinkNRTSw", jint)
NOP(Manager_KeyboardLinkManager, nRestoreHarmonyPartRange)
GET(Manager_KeyboardLinkManager, nGetTargetOutputLevel, "Level", jdouble)
JNIEXPORT void J(Manager_KeyboardLinkManager, nResetPosition)(ENV) { put("Position", 0); }
GET(Manager_KeyboardLinkManager, nGetKeyboardLinkSw, "KeyboardLinkSw", jint)
GET(Manager_KeyboardLinkManager, nGetKeyboardLinkTestSw, "KeyboardLinkTestSw", jint)

/* ---------------------------------------------------------------- settings */

NOP(NativePlugin_NativePluginSetting, nInit)
NOP(NativePlugin_NativePluginSetting, nSettingInitialize)
SET(NativePlugin_NativePluginSetting, nSetLocalControl, "LocalControl", jint)
SET(NativePlugin_NativePluginSetting, nSetLevel, "Level", jfloat)
SET(NativePlugin_NativePluginSetting, nSetLevelLimit, "LevelLimitOn", jboolean)
SET(NativePlugin_NativePluginSetting, nSetScoreFunction, "ScoreFunction", jboolean)
JNIEXPORT jint J(NativePlugin_NativePluginSetting, nSetGuideMode)(ENV, jint mode) { put("GuideMode", mode); return mode; }
SET(NativePlugin_NativePluginSetting, nSetGetEmiLogDataOptOut, "GetEmiLogDataOptOut", jint)
SET(NativePlugin_NativePluginSetting, nSetChordNum, "ChordNum", jint)
/* 1 while a wired headset (3) or wired headphones (4) are among the device's audio outputs. */
JNIEXPORT jint J(NativePlugin_NativePluginSetting, nGetHeadPhoneInserted)(ENV) {
    jobject ctx = appContext(env);
    jobject audio = (*env)->CallObjectMethod(env, ctx, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ctx),
            "getSystemService", "(Ljava/lang/String;)Ljava/lang/Object;"), (*env)->NewStringUTF(env, "audio"));
    jobjectArray outputs = (*env)->CallObjectMethod(env, audio, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, audio),
            "getDevices", "(I)[Landroid/media/AudioDeviceInfo;"), 2);
    for (jsize i = 0; i < (*env)->GetArrayLength(env, outputs); i++) {
        jobject device = (*env)->GetObjectArrayElement(env, outputs, i);
        jint type = (*env)->CallIntMethod(env, device, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, device), "getType", "()I"));
        if (type == 3 || type == 4) return 1;
    }
    return 0;
}
SET(NativePlugin_NativePluginSetting, nSelectTone, "Tone", jint)
NOP(NativePlugin_NativePluginSetting, nGetEMIDataLogThread)
NOP1(NativePlugin_NativePluginSetting, nGetGetUserSong3InfosThread, jint)
NOP(NativePlugin_NativePluginSetting, nGetMXnumberThread)
NOP(NativePlugin_NativePluginSetting, nGetGetUserSongInfoThread)
NOP(NativePlugin_NativePluginSetting, nGetModelID873Thread)
NOP(NativePlugin_NativePluginSetting, nGetUniqID873Thread)
NOP(NativePlugin_NativePluginSetting, nCheckFileSize)
SET(NativePlugin_NativePluginSetting, nSetAPPXOBSok, "APPXOBSok", jint)
JNIEXPORT void J(NativePlugin_NativePluginSetting, nTimerCallBackForHSSend)(ENV) { step("HSSendTicks", 1); }
JNIEXPORT void J(NativePlugin_NativePluginSetting, nTimerCallBackForHSReciev)(ENV) { step("HSRecievTicks", 1); }
NOP(NativePlugin_NativePluginSetting, nLoadLogFile)
NOP(NativePlugin_NativePluginSetting, nTCCEasyFsThread)
NOP(NativePlugin_NativePluginSetting, nGetEMILogTCCThread)
NOP(NativePlugin_NativePluginSetting, nGetLogFile)
NOP(NativePlugin_NativePluginSetting, nGetSectorSize)
NOP(NativePlugin_NativePluginSetting, nVerifyAddressSettingThread)

/* User songs on the piano: numbers 0 to 9, which hold the transferred song's size. */
static long userSongSize[10];

JNIEXPORT jboolean J(NativePlugin_NativePluginSetting, nIsUserSong)(ENV, jint n) { return n >= 0 && n < 10 && userSongSize[n] > 0; }
JNIEXPORT void J(NativePlugin_NativePluginSetting, nDeleteUserSong)(ENV, jint n) { if (n >= 0 && n < 10) userSongSize[n] = 0; }
JNIEXPORT jint J(NativePlugin_NativePluginSetting, nSelectBTPlaybackQuality)(ENV, jint level) { put("BTPlaybackQuality", level); return level; }
JNIEXPORT jint J(NativePlugin_NativePluginSetting, nGetPianoSongDataSize)(ENV, jboolean mx) { return song.loaded ? (jint)song.size : 0; }
JNIEXPORT jboolean J(NativePlugin_NativePluginSetting, nIsPianoSongDataSizeEnabled)(ENV, jboolean mx) { return song.loaded && song.size <= (mx ? 65536 : 32768); }
JNIEXPORT jboolean J(NativePlugin_NativePluginSetting, nTransferPianoSongData)(ENV, jint seq, jint ver, jint bytes, jboolean mx) {
    if (!song.loaded || seq < 0 || seq >= 10) return JNI_FALSE;
    userSongSize[seq] = bytes > 0 ? bytes : song.size;
    return JNI_TRUE;
}
NOP(NativePlugin_NativePluginSetting, nTransferPianoTerminate)
JNIEXPORT jboolean J(NativePlugin_NativePluginSetting, nUSBBluetoothTransferInitialize)(ENV) { return JNI_TRUE; }
JNIEXPORT jstring J(NativePlugin_NativePluginSetting, nGetUserSongName)(ENV, jint n) {
    char s[32];
    snprintf(s, sizeof s, n >= 0 && n < 10 && userSongSize[n] > 0 ? "User Song %d" : "", n + 1);
    return (*env)->NewStringUTF(env, s);
}
JNIEXPORT jstring J(NativePlugin_NativePluginSetting, nGetUserSongSize)(ENV, jint n) {
    char s[32];
    snprintf(s, sizeof s, "%ld", n >= 0 && n < 10 ? userSongSize[n] : 0L);
    return (*env)->NewStringUTF(env, s);
}
/* At 3125 bytes a second over USB. */
JNIEXPORT jstring J(NativePlugin_NativePluginSetting, nGetUSBTransferTime)(ENV) {
    char s[32];
    snprintf(s, sizeof s, "%ld", song.loaded ? (song.size + 3124) / 3125 : 0L);
    return (*env)->NewStringUTF(env, s);
}
JNIEXPORT jstring J(NativePlugin_NativePluginSetting, nGetUSBTrasnferDataSize)(ENV, jint seq) {
    char s[32];
    snprintf(s, sizeof s, "%ld", song.loaded ? song.size : 0L);
    return (*env)->NewStringUTF(env, s);
}
SET(NativePlugin_NativePluginSetting, nSetAppVolume, "AppVolume", jint)
GET(NativePlugin_NativePluginSetting, nGetAppVolume, "AppVolume", jint)
STEP(NativePlugin_NativePluginSetting, nUpAppVolume, "AppVolume", 1)
STEP(NativePlugin_NativePluginSetting, nDownAppVolume, "AppVolume", -1)
RESET(NativePlugin_NativePluginSetting, nResetAppVolume, "AppVolume")
JNIEXPORT jint J(NativePlugin_NativePluginSetting, nIncCntOPTransSongKBLink)(ENV) { step("CntOperation", 1); return (jint)get("CntOperation"); }

/* ---------------------------------------------------------------- device audio: time stretch */

JNIEXPORT void J(AudioPlayer_AudioPlayer, nInitTimeStretch)(ENV, jint rate, jboolean mono) {
    put("TimeStretchSampleRate", rate);
    put("TimeStretchMono", mono);
}
NOP(AudioPlayer_AudioPlayer, nDeleteTimeStretch)
GET(AudioPlayer_AudioPlayer, nGetTimeStretchSampleRate, "TimeStretchSampleRate", jint)
/* Passes the samples through unchanged: the stand-in does no time stretch. */
JNIEXPORT jint J(AudioPlayer_AudioPlayer, nProcTimeStretch)(ENV, jshortArray in, jshortArray out) {
    jsize n = (*env)->GetArrayLength(env, in), m = (*env)->GetArrayLength(env, out);
    if (n > m) n = m;
    jshort *buf = malloc(sizeof(jshort) * (n > 0 ? n : 1));
    (*env)->GetShortArrayRegion(env, in, 0, n, buf);
    (*env)->SetShortArrayRegion(env, out, 0, n, buf);
    free(buf);
    return n;
}
SET(AudioPlayer_AudioPlayer, nSetTimeStretchTimeStretch, "TimeStretchTimeStretch", jfloat)
SET(AudioPlayer_AudioPlayer, nSetTimeStretchCenterControl, "TimeStretchCenterControl", jfloat)
SET(AudioPlayer_AudioPlayer, nSetTimeStretchPitchShift, "TimeStretchPitchShift", jfloat)
NOP(AudioPlayer_AudioPlayer, nResetWaveBuffer)
SET(AudioPlayer_AudioPlayer, nSetCenterCut, "CenterCut", jint)
JNIEXPORT jint J(AudioPlayer_AudioPlayer, nInitCenterCut)(ENV, jint rate, jboolean mono) { return 0; }
NOP(AudioPlayer_AudioPlayer, nDeleteCenterCut)
NOP1(AudioPlayer_AudioPlayer, nProcCenterCut, jshortArray)

/* Each operation counted here adds one to the count kept in the operation-count file. */
JNIEXPORT void J(NativePlugin_NativePluginPlayer, nIncCntOPAudioABRepeat)(ENV) { step("CntOperation", 1); }
JNIEXPORT void J(NativePlugin_NativePluginPlayer, nIncCntOPAudioPitch)(ENV, jint i) { step("CntOperation", 1); }
JNIEXPORT void J(NativePlugin_NativePluginPlayer, nIncCntOPAudioMeloAccpCan)(ENV, jint i) { step("CntOperation", 1); }
JNIEXPORT void J(NativePlugin_NativePluginPlayer, nIncCntOPAudioTempo)(ENV, jint i) { step("CntOperation", 1); }
JNIEXPORT void J(NativePlugin_NativePluginPlayer, nIncCntOPAudioSelSong)(ENV) { step("CntOperation", 1); }

/* ---------------------------------------------------------------- device queries and logs */

static jbyteArray label(JNIEnv *env, const char *s) {
    jbyte buf[18];
    memset(buf, 0, sizeof buf);
    memcpy(buf, s, strlen(s) < sizeof buf ? strlen(s) : sizeof buf);
    jbyteArray a = (*env)->NewByteArray(env, sizeof buf);
    (*env)->SetByteArrayRegion(env, a, 0, sizeof buf, buf);
    return a;
}

JNIEXPORT void J(Manager_HTTPConnectionManager, nInitCntOperation)(ENV) { put("CntOperation", 0); }
JNIEXPORT void J(Manager_HTTPConnectionManager, nLoadCntOperation)(ENV, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "r");
    long n = 0;
    if (f) {
        if (fscanf(f, "%ld", &n) != 1) n = 0;
        fclose(f);
    }
    put("CntOperation", n);
    (*env)->ReleaseStringUTFChars(env, path, p);
}
JNIEXPORT void J(Manager_HTTPConnectionManager, nSaveCntOperation)(ENV, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "w");
    if (f) {
        fprintf(f, "%ld\n", (long)get("CntOperation"));
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
}
NOP(Manager_HTTPConnectionManager, nThreadQClabelFromEMI)
JNIEXPORT jbyteArray J(Manager_HTTPConnectionManager, nGetQClabel)(ENV) { return label(env, "QC0000000000000001"); }
NOP(Manager_HTTPConnectionManager, nThreadKibanlabelFromEMI)
JNIEXPORT jbyteArray J(Manager_HTTPConnectionManager, nGetKibanlabel)(ENV) { return label(env, "KB0000000000000001"); }
JNIEXPORT jstring J(Manager_HTTPConnectionManager, nGetModelName)(ENV) { return (*env)->NewStringUTF(env, "Keyboard"); }
JNIEXPORT jstring J(Manager_HTTPConnectionManager, nGetEMIUniqID)(ENV) { return (*env)->NewStringUTF(env, "000000000001"); }
NOP(Manager_HTTPConnectionManager, nThreadROMVerFromEMI)
/* Version 1.00, stored backwards. */
JNIEXPORT jbyteArray J(Manager_HTTPConnectionManager, nGetROMVer)(ENV) { return label(env, "00.1"); }

NOP(Manager_KeyboardUsbLink, nInit)
NOP(Manager_KeyboardUsbLink, nProcGetMXnumber)
/* Made once by KeyboardUsbLink.getUniqueIDString and kept. */
static char deviceId[64];

JNIEXPORT jstring J(Manager_KeyboardUsbLink, nGetDeviceID)(ENV) {
    pthread_mutex_lock(&lock);
    if (!deviceId[0]) {
        jclass cls = (*env)->GetObjectClass(env, self);
        jstring id = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "getUniqueIDString", "()Ljava/lang/String;"));
        const char *c = (*env)->GetStringUTFChars(env, id, NULL);
        snprintf(deviceId, sizeof deviceId, "%s", c);
        (*env)->ReleaseStringUTFChars(env, id, c);
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, deviceId);
}
NOP(Manager_KeyboardUsbLink, nGetMXnumberFromEMI)
NOP(Manager_KeyboardUsbLink, nGetMXnumberThread)
NOP(Manager_KeyboardUsbLink, nThreadMXnumberFromEMI)

/* ---------------------------------------------------------------- piano control */

/* Control values by type (0 to 255), kept for each of two sources, and the values saved. */
static int pcData[2][256], pcSaved[256];

static int pcSource(void) { return (int)get("DataSource") & 1; }

NOP(NativePlugin_NativePluginPianoControl, nInit)
NOP(NativePlugin_NativePluginPianoControl, nPianoControllerRecStartButtonTouchUpAction)
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nPianoControllerRecButtonTouchUpAction)(ENV) { put("Recording", get("Recording") == 0); }
SET(NativePlugin_NativePluginPianoControl, nConnectedUSB, "ConnectedUSB", jboolean)
JNIEXPORT jboolean J(NativePlugin_NativePluginPianoControl, nEntryPianoControllerNotification)(ENV) { put("InPianoController", 1); return JNI_TRUE; }
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nExitPianoControllerNotification)(ENV) { put("InPianoController", 0); }
SET(NativePlugin_NativePluginPianoControl, nChangeTabNotification, "Tab", jint)
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nSetPianoControlData)(ENV, jint type, jint v, jstring a, jstring b) {
    pcData[pcSource()][type & 255] = v;
}
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nSetPianoControlFlagData)(ENV, jint type, jboolean v, jstring a, jstring b) {
    pcData[pcSource()][type & 255] = v;
}
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nSetParameterThread)(ENV, jint type, jshort v) { pcData[pcSource()][type & 255] = v; }
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nSetMX944ParameterThread)(ENV, jint type, jshort v, jint r) { pcData[pcSource()][type & 255] = v; }
NOP1(NativePlugin_NativePluginPianoControl, nGetParameterThread, jint)
NOP2(NativePlugin_NativePluginPianoControl, nGetMX944ParameterThread, jint, jint)
NOP(NativePlugin_NativePluginPianoControl, nThreadWaitFromEmiBMOTresponse)
NOP(NativePlugin_NativePluginPianoControl, nThreadWaitFromEmiBMgetOTresponse)
NOP(NativePlugin_NativePluginPianoControl, nThreadWaitFromEmiBMgetTSresponse)
NOP(NativePlugin_NativePluginPianoControl, nThreadMXnumberFromEMI)
NOP(NativePlugin_NativePluginPianoControl, nThreadWaitFromEmiBMgetBleStateresponse)
SET(NativePlugin_NativePluginPianoControl, nSetLinkStatus, "LinkStatus", jboolean)
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nTimerCallBackGetRequest)(ENV) { step("GetRequests", 1); }
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nTimerCallBackMX944GetRequest)(ENV) { step("GetRequests", 1); }
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nOnTimerForPCValueDown)(ENV, jint type, jint valueType) { pcData[pcSource()][type & 255]--; }
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nOnTimerForPCValueUp)(ENV, jint type, jint valueType) { pcData[pcSource()][type & 255]++; }
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nValueSettingPlusButtonTouchDownAction)(ENV, jint type) { pcData[pcSource()][type & 255]++; }
NOP1(NativePlugin_NativePluginPianoControl, nValueSettingPlusButtonTouchUpAction, jint)
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nValueSettingMinusButtonTouchDownAction)(ENV, jint type) { pcData[pcSource()][type & 255]--; }
NOP1(NativePlugin_NativePluginPianoControl, nValueSettingMinusButtonTouchUpAction, jint)
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nValueSettingResetButtonTouchUpAction)(ENV, jint type) { pcData[pcSource()][type & 255] = 0; }
JNIEXPORT jboolean J(NativePlugin_NativePluginPianoControl, nDictionaryMusicPlayAction)(ENV, jboolean play, jint range) {
    put("DictionaryPlaying", play);
    return play;
}
GET(NativePlugin_NativePluginPianoControl, nIsOperationLocked, "OperationLocked", jboolean)
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nSaveData)(ENV, jint type) { pcSaved[type & 255] = pcData[pcSource()][type & 255]; }
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nLoadData)(ENV, jint type) { pcData[pcSource()][type & 255] = pcSaved[type & 255]; }
GET(NativePlugin_NativePluginPianoControl, nIsPX2000GP, "PX2000GP", jint)
GET(NativePlugin_NativePluginPianoControl, nGetMainToneIndex, "Tone", jint)
GET(NativePlugin_NativePluginPianoControl, nGetLayerToneIndex, "LayerTone", jint)
GET(NativePlugin_NativePluginPianoControl, nGetDemoNumberIndex, "DemoNumber", jint)
GET(NativePlugin_NativePluginPianoControl, nGetSongNumberIndex, "SongSetId", jint)
GET(NativePlugin_NativePluginPianoControl, nGetPianoType, "PianoType", jint)
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nExitDictionaryNotification)(ENV) { put("DictionaryPlaying", 0); }
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nDialogOKNotification)(ENV) { step("DialogOK", 1); }
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nSetData)(ENV, jint type, jint v) { pcData[pcSource()][type & 255] = v; }
JNIEXPORT jint J(NativePlugin_NativePluginPianoControl, nGetData)(ENV, jint type) { return pcData[pcSource()][type & 255]; }
SET(NativePlugin_NativePluginPianoControl, nSetDataSource, "DataSource", jint)
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nEntryScreen)(ENV, jint screen, jint index) { put("Screen", screen); }
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nExitScreen)(ENV, jint screen) { put("Screen", -1); }
JNIEXPORT void J(NativePlugin_NativePluginPianoControl, nTimerCallBackWhileKeyPress)(ENV, jint type, jint v) { pcData[pcSource()][type & 255] += v; }
NOP(NativePlugin_NativePluginPianoControl, nGetModelIDThread)
