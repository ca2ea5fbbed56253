#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the unpacked aar libraries to use.

- each aar (target/aar-files) is unpacked into target/aars; its classes.jar goes into target/classes (test-only ones into
  target/test-classes), so that kotlinc, javac and surefire all see them;
- their res/ folders are adjusted for Debian's aapt and its API 29 framework, then aapt makes R for
  the app and every library and the resource package that Robolectric loads
  (com/android/tools/test_config.properties);
- the application entries of the ML Kit libraries' manifests (init provider, component registrars)
  are merged into the app's manifest (target/AndroidManifest.xml), as Android's manifest merger does;
- the native library of src/main/c is built for this machine into target/native.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
AARS = os.path.join(T, "aars")
TEST_ONLY = {"monitor"}
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unzip(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith(".class") and not n.startswith("META-INF/") or n.endswith(".kotlin_module"):
                z.extract(n, dest)


def adjust_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro\s+name="[^"]+"\s*>[^<]*</macro>\s*', "", text)
    text = re.sub(r'<attr\s+name="android:lStar"\s*/>\s*', "", text)
    text = re.sub(r'<item\s+name="android:lStar"\s*>[^<]*</item>\s*', "", text)
    text = re.sub(r'<attr\s+format="dimension"\s+name="(android:translation[XYZ])"\s*/>',
                  r'<attr name="\1"/>', text)
    text = re.sub(r'<dimen\s+name="m3_fab_corner_size">30%</dimen>',
                  '<item name="m3_fab_corner_size" type="dimen" format="fraction">30%</item>', text)
    return text


def copy_res(src, dest):
    macros = {}
    for f in glob.glob(os.path.join(src, "values*", "*.xml")):
        for name, value in re.findall(r'<macro\s+name="([^"]+)"\s*>([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[name] = value.strip()
    for folder in os.listdir(src):
        m = re.search(r"-v(\d+)", folder)
        if m and int(m.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, name), os.path.join(dest, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding="utf-8").read()
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda mm: macros[mm.group(1)], text)
            if folder.startswith("values"):
                text = adjust_values(text)
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            text = text.replace('"@id/', '"@+id/')
            open(d, "w", encoding="utf-8").write(text)


def merge_manifest(manifest, libs, out):
    """Adds each library's application entries to the app's manifest: one element per component name
    (the meta-data of same-named ones joined), ${applicationId} as the app's package, tools: dropped."""
    android = "{http://schemas.android.com/apk/res/android}name"
    ET.register_namespace("android", android[1:-5])
    tree = ET.parse(manifest)
    app, package = tree.getroot().find("application"), tree.getroot().get("package")
    named = {e.get(android): e for e in app}
    for lib in libs:
        for e in ET.parse(lib).getroot().findall("application/*"):
            for k, v in list(e.attrib.items()):
                if k.startswith("{http://schemas.android.com/tools}"):
                    del e.attrib[k]
                else:
                    e.set(k, v.replace("${applicationId}", package))
            if e.get(android) in named:
                named[e.get(android)].extend(e)
            else:
                named[e.get(android)] = e
                app.append(e)
    tree.write(out, encoding="utf-8", xml_declaration=True)


def main():
    classes, test_classes = os.path.join(T, "classes"), os.path.join(T, "test-classes")
    res_dirs, packages, mlkit = [], [], []
    for aar in glob.glob(os.path.join(T, "aar-files", "*.aar")):
        d = os.path.join(AARS, os.path.basename(aar)[:-4])
        if not os.path.isdir(d) or os.path.getmtime(d) < os.path.getmtime(aar):
            shutil.rmtree(d, ignore_errors=True)
            zipfile.ZipFile(aar).extractall(d)
    for lib in sorted(os.listdir(AARS)) if os.path.isdir(AARS) else []:
        d = os.path.join(AARS, lib)
        for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar")):
            if os.path.isfile(jar):
                unzip(jar, test_classes if lib in TEST_ONLY else classes)
        if "package=\"com.google.mlkit" in open(os.path.join(d, "AndroidManifest.xml")).read():
            mlkit.append(os.path.join(d, "AndroidManifest.xml"))
        res = os.path.join(d, "res")
        if lib not in TEST_ONLY and os.path.isdir(res) and os.listdir(res):
            dest = os.path.join(T, "aar-res", lib)
            shutil.rmtree(dest, ignore_errors=True)
            copy_res(res, dest)
            res_dirs.append(dest)
            packages.append(re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml")).read()).group(1))

    manifest = os.path.join(T, "AndroidManifest.xml")
    merge_manifest(os.path.join(ROOT, "src/main/AndroidManifest.xml"), mlkit, manifest)
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(T, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(ROOT, "src/main/res")]
    for r in res_dirs:
        cmd += ["-S", r]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "-J", gen, "-F", apk]
    if packages:
        cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    # android:lStar (API 31) is dropped above, but the libraries' classes still read its styleable
    # index: it gets the index of the library's own lStar, which the same items fall back to.
    for rj in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        t = open(rj, encoding="utf-8").read()
        u = re.sub(r"(public static (final )?int (\w+)_lStar\s*=\s*(\w+);)", lambda m: m.group(1) if m.group(3).endswith("_android")
                   or f"{m.group(3)}_android_lStar" in t else f"{m.group(1)} public static {m.group(2) or ''}int {m.group(3)}_android_lStar = {m.group(4)};", t)
        if u != t:
            open(rj, "w", encoding="utf-8").write(u)

    cfg = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n")

    sources = glob.glob(os.path.join(ROOT, "src/main/c", "*.c"))
    if sources:
        jdk = os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
        os.makedirs(os.path.join(T, "native"), exist_ok=True)
        pkg = subprocess.run(["pkg-config", "--cflags", "--libs", "libopenjp2", "libwebp"], check=True,
                             capture_output=True, text=True).stdout
        subprocess.run(["gcc", "-shared", "-fPIC", "-O2", "-I", os.path.join(jdk, "include"),
                        "-I", os.path.join(jdk, "include", "linux"), "-o",
                        os.path.join(T, "native", "libdniwallet.so")] + sources
                       + pkg.split(), check=True)


if __name__ == "__main__":
    sys.exit(main())
