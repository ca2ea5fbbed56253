/*
 * libdniwallet: the native exports of com.beldatec.dni.Tools that the app calls.
 *
 * webpdecode(source, index)
 *   99, 100, 102  the intro (square, tall) and NFC-scan animations, 3 the dni40i font: the bytes of
 *                 the placeholder assets that ship with the app (src/main/assets).
 *   769           loads the stored document named by the environment (E74/h09.webp) into the model
 *                 `source`: each elementary file through setDG(tag, bytes), then afterRead(), and
 *                 face from the photo.
 * jpg2decode(data)  decodes the JPEG 2000 face of DG2 (libopenjp2) into a Bitmap.
 *
 * Stored document: the photo as a RIFF/WebP file, followed by one "DNEF" chunk per elementary
 * file, whose payload is the tag in ASCII, a NUL, then the file's bytes (see StoredDocument.kt).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openjpeg.h>
#include <webp/decode.h>

static jobject call_static(JNIEnv *env, const char *cls, const char *name, const char *sig, ...)
{
    va_list args;
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (m == NULL) return NULL;
    va_start(args, sig);
    jobject r = (*env)->CallStaticObjectMethodV(env, c, m, args);
    va_end(args);
    return r;
}

/* An instance method declared by the object's class or one of its superclasses, private ones too. */
static jmethodID find_method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    for (jclass c = (*env)->GetObjectClass(env, obj); c != NULL; c = (*env)->GetSuperclass(env, c)) {
        jmethodID m = (*env)->GetMethodID(env, c, name, sig);
        if (m != NULL) return m;
        (*env)->ExceptionClear(env);
    }
    return NULL;
}

/* Bitmap.createBitmap(colors, w, h, ARGB_8888) from pixels in Java's int ARGB order. */
static jobject new_bitmap(JNIEnv *env, const jint *argb, int w, int h)
{
    jintArray colors = (*env)->NewIntArray(env, w * h);
    if (colors == NULL) return NULL;
    (*env)->SetIntArrayRegion(env, colors, 0, w * h, argb);
    jclass cfg = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    if (cfg == NULL) return NULL;
    jfieldID f = (*env)->GetStaticFieldID(env, cfg, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
    if (f == NULL) return NULL;
    return call_static(env, "android/graphics/Bitmap", "createBitmap",
                       "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;",
                       colors, (jint)w, (jint)h, (*env)->GetStaticObjectField(env, cfg, f));
}

static jbyteArray to_bytes(JNIEnv *env, const void *data, size_t size)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize)size);
    if (a != NULL) (*env)->SetByteArrayRegion(env, a, 0, (jsize)size, data);
    return a;
}

/* The whole asset `name` of the context (the application when context is null), or null. */
static jbyteArray read_asset(JNIEnv *env, jobject context, const char *name)
{
    if (context == NULL)
        context = call_static(env, "android/app/ActivityThread", "currentApplication", "()Landroid/app/Application;");
    if (context == NULL) return NULL;
    jclass ctx = (*env)->FindClass(env, "android/content/Context");
    jobject assets = (*env)->CallObjectMethod(env, context,
        (*env)->GetMethodID(env, ctx, "getAssets", "()Landroid/content/res/AssetManager;"));
    jclass am = (*env)->FindClass(env, "android/content/res/AssetManager");
    jobject in = (*env)->CallObjectMethod(env, assets,
        (*env)->GetMethodID(env, am, "open", "(Ljava/lang/String;)Ljava/io/InputStream;"), (*env)->NewStringUTF(env, name));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass is = (*env)->FindClass(env, "java/io/InputStream");
    jbyteArray all = (*env)->CallObjectMethod(env, in, (*env)->GetMethodID(env, is, "readAllBytes", "()[B"));
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, is, "close", "()V"));
    return all;
}

/* android.system.Os.getenv(name) as a new C string, or NULL. */
static char *app_getenv(JNIEnv *env, const char *name)
{
    jstring v = call_static(env, "android/system/Os", "getenv", "(Ljava/lang/String;)Ljava/lang/String;",
                            (*env)->NewStringUTF(env, name));
    if (v == NULL) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    char *copy = strdup(s);
    (*env)->ReleaseStringUTFChars(env, v, s);
    return copy;
}

static unsigned char *read_file(const char *path, size_t *size)
{
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *data = n > 0 ? malloc(n) : NULL;
    if (data != NULL && fread(data, 1, n, f) != (size_t)n) {
        free(data);
        data = NULL;
    }
    fclose(f);
    *size = n;
    return data;
}

static unsigned le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24; }

/* Loads the stored document E74/h09.webp into the model. */
static void load_document(JNIEnv *env, jobject model)
{
    char *dir = app_getenv(env, "E74"), *num = app_getenv(env, "h09");
    size_t size = 0;
    unsigned char *data = NULL;
    if (dir != NULL && num != NULL) {
        char *path = malloc(strlen(dir) + strlen(num) + 7);
        sprintf(path, "%s/%s.webp", dir, num);
        data = read_file(path, &size);
        free(path);
    }
    free(dir);
    free(num);
    if (data == NULL || size < 12 || memcmp(data, "RIFF", 4) || memcmp(data + 8, "WEBP", 4)) {
        free(data);
        return;
    }
    jmethodID setDG = find_method(env, model, "setDG", "(Ljava/lang/String;[B)V");
    jmethodID afterRead = find_method(env, model, "afterRead", "()V");
    jmethodID setFace = find_method(env, model, "setFace", "(Landroid/graphics/Bitmap;)V");
    size_t end = 8 + (size_t)le32(data + 4);
    if (end > size) end = size;
    for (size_t pos = 12; setDG != NULL && pos + 8 <= end && !(*env)->ExceptionCheck(env);) {
        size_t len = le32(data + pos + 4);
        if (len > end - pos - 8) break;
        const unsigned char *payload = data + pos + 8;
        const unsigned char *nul = memchr(payload, 0, len);
        if (!memcmp(data + pos, "DNEF", 4) && nul != NULL) {
            size_t n = len - (nul + 1 - payload);
            jstring tag = (*env)->NewStringUTF(env, (const char *)payload);
            jbyteArray bytes = to_bytes(env, nul + 1, n);
            (*env)->CallVoidMethod(env, model, setDG, tag, bytes);
            (*env)->DeleteLocalRef(env, tag);
            (*env)->DeleteLocalRef(env, bytes);
        }
        pos += 8 + len + (len & 1);
    }
    if (afterRead != NULL && !(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, model, afterRead);
    int w, h;
    /* BGRA bytes are Java's int ARGB on a little-endian machine. */
    uint8_t *pixels = setFace != NULL && !(*env)->ExceptionCheck(env) ? WebPDecodeBGRA(data, size, &w, &h) : NULL;
    if (pixels != NULL) {
        jobject face = new_bitmap(env, (const jint *)pixels, w, h);
        if (face != NULL) (*env)->CallVoidMethod(env, model, setFace, face);
        WebPFree(pixels);
    }
    free(data);
}

JNIEXPORT jbyteArray JNICALL Java_com_beldatec_dni_Tools_webpdecode(JNIEnv *env, jclass cls, jobject source, jint index)
{
    switch (index) {
    case 3: return read_asset(env, source, "dni40i.ttf");
    case 99: return read_asset(env, source, "intro_square.png");
    case 100: return read_asset(env, source, "intro_tall.png");
    case 102: return read_asset(env, source, "nfc_scan.png");
    case 769:
        if (source != NULL) load_document(env, source);
        return NULL;
    }
    return NULL;
}

typedef struct { const unsigned char *data; OPJ_SIZE_T size, pos; } Mem;

static OPJ_SIZE_T mem_read(void *buf, OPJ_SIZE_T n, void *user)
{
    Mem *m = user;
    if (m->pos >= m->size) return (OPJ_SIZE_T)-1;
    if (n > m->size - m->pos) n = m->size - m->pos;
    memcpy(buf, m->data + m->pos, n);
    m->pos += n;
    return n;
}

static OPJ_OFF_T mem_skip(OPJ_OFF_T n, void *user)
{
    Mem *m = user;
    if (n < 0 || (OPJ_SIZE_T)n > m->size - m->pos) n = m->size - m->pos;
    m->pos += n;
    return n;
}

static OPJ_BOOL mem_seek(OPJ_OFF_T n, void *user)
{
    Mem *m = user;
    if (n < 0 || (OPJ_SIZE_T)n > m->size) return OPJ_FALSE;
    m->pos = n;
    return OPJ_TRUE;
}

/* Sample of component c at pixel (x, y), scaled to 0..255. */
static int sample(const opj_image_t *img, int c, int x, int y)
{
    const opj_image_comp_t *p = &img->comps[c];
    int cx = x / (p->dx ? p->dx : 1), cy = y / (p->dy ? p->dy : 1);
    if (cx >= (int)p->w) cx = p->w - 1;
    if (cy >= (int)p->h) cy = p->h - 1;
    int v = p->data[cy * p->w + cx] + (p->sgnd ? 1 << (p->prec - 1) : 0);
    if (p->prec > 8) v >>= p->prec - 8;
    else if (p->prec < 8) v <<= 8 - p->prec;
    return v < 0 ? 0 : v > 255 ? 255 : v;
}

static int clamp(double v) { return v < 0 ? 0 : v > 255 ? 255 : (int)(v + 0.5); }

JNIEXPORT jobject JNICALL Java_com_beldatec_dni_Tools_jpg2decode(JNIEnv *env, jclass cls, jbyteArray data)
{
    Mem m = { NULL, (OPJ_SIZE_T)(*env)->GetArrayLength(env, data), 0 };
    unsigned char *buf = malloc(m.size ? m.size : 1);
    (*env)->GetByteArrayRegion(env, data, 0, (jsize)m.size, (jbyte *)buf);
    m.data = buf;
    /* A bare codestream starts with SOC/SIZ (FF 4F FF 51), else it is a JP2 file. */
    int j2k = m.size >= 4 && buf[0] == 0xFF && buf[1] == 0x4F && buf[2] == 0xFF && buf[3] == 0x51;
    opj_codec_t *codec = opj_create_decompress(j2k ? OPJ_CODEC_J2K : OPJ_CODEC_JP2);
    opj_dparameters_t params;
    opj_set_default_decoder_parameters(&params);
    opj_stream_t *stream = opj_stream_default_create(OPJ_TRUE);
    opj_stream_set_user_data(stream, &m, NULL);
    opj_stream_set_user_data_length(stream, m.size);
    opj_stream_set_read_function(stream, mem_read);
    opj_stream_set_skip_function(stream, mem_skip);
    opj_stream_set_seek_function(stream, mem_seek);
    opj_image_t *img = NULL;
    jobject bitmap = NULL;
    if (opj_setup_decoder(codec, &params) && opj_read_header(stream, codec, &img)
        && opj_decode(codec, stream, img) && opj_end_decompress(codec, stream) && img->numcomps > 0) {
        int w = img->x1 - img->x0, h = img->y1 - img->y0;
        jint *argb = malloc(sizeof(jint) * w * h);
        int rgb = img->numcomps >= 3, ycc = rgb && img->color_space == OPJ_CLRSPC_SYCC;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int r = sample(img, 0, x, y), g = rgb ? sample(img, 1, x, y) : r, b = rgb ? sample(img, 2, x, y) : r;
                if (ycc) {
                    double Y = r, cb = g - 128, cr = b - 128;
                    r = clamp(Y + 1.402 * cr);
                    g = clamp(Y - 0.344136 * cb - 0.714136 * cr);
                    b = clamp(Y + 1.772 * cb);
                }
                argb[y * w + x] = (jint)(0xFF000000u | r << 16 | g << 8 | b);
            }
        bitmap = new_bitmap(env, argb, w, h);
        free(argb);
    }
    if (img != NULL) opj_image_destroy(img);
    opj_stream_destroy(stream);
    opj_destroy_codec(codec);
    free(buf);
    return bitmap;
}
