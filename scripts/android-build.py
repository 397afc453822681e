#!/usr/bin/env python3
"""Android build steps Maven has no plugin for; run by exec-maven-plugin in generate-sources.

The AARs are copied by maven-dependency-plugin into TARGET/aar/main and TARGET/aar/test.
This script
  1. unpacks each AAR, puts its classes.jar and libs/*.jar into TARGET/classes (main) or
     TARGET/test-classes (test), the folders Maven puts on the class paths;
  2. mends what Debian's aapt (v1, API 29 framework) rejects in newer AARs' resources;
  3. runs aapt once: the resource apk (app and AAR resources and assets) and the libraries'
     R classes, which javac compiles next to the AAR classes (the app's own R.java is hand-made
     in src/main/java, so the generated one is dropped);
  4. writes com/android/tools/test_config.properties, which tells Robolectric where the apk is.

Usage: scripts/android-build.py TARGET_DIR   (run from the project root)
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

PACKAGE = "com.norvaza.app"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

target = os.path.abspath(sys.argv[1])
work = os.path.join(target, "android")
out_dirs = {"main": os.path.join(target, "classes"), "test": os.path.join(target, "test-classes")}


def run(cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit("failed: %s\n%s%s" % (" ".join(cmd[:3]), r.stdout, r.stderr))
    return r.stdout


def framework_attrs():
    """Names of the attributes that the framework-res.apk aapt compiles against knows."""
    cache = os.path.join(work, "framework-attrs.txt")
    if not os.path.exists(cache):
        dump = run(["aapt", "dump", "resources", FRAMEWORK])
        names = sorted(set(re.findall(r" android:attr/(\w+):", dump)))
        with open(cache, "w") as f:
            f.write("\n".join(names))
    with open(cache) as f:
        return set(f.read().split())


def mend_values(res_dir, known_attrs):
    """aapt v1 rejects <id name="x"/> and android: attributes newer than its framework."""
    for path in glob.glob(os.path.join(res_dir, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        mended = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
        mended = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', mended)
        mended = re.sub(
            r"\s*<attr name=\"android:(\w+)\"\s*/>",
            lambda m: m.group(0) if m.group(1) in known_attrs else "",
            mended)
        if mended != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(mended)


def unpack(scope, known_attrs):
    """Unpacks the scope's AARs; returns their folders."""
    folders = []
    stamps = os.path.join(out_dirs[scope], ".aar")
    os.makedirs(stamps, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(target, "aar", scope, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        folder = os.path.join(work, "aar", scope, name)
        stamp = os.path.join(stamps, name)
        if not (os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar)):
            shutil.rmtree(folder, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(folder)
            for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(out_dirs[scope], [n for n in z.namelist() if n != "META-INF/MANIFEST.MF"])
            if os.path.isdir(os.path.join(folder, "res")):
                mend_values(os.path.join(folder, "res"), known_attrs)
            open(stamp, "w").close()
        folders.append(folder)
    return folders


def manifest_package(folder):
    with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r"package=\"([^\"]+)\"", f.read()).group(1)


def has_r(folder):
    r_txt = os.path.join(folder, "R.txt")
    return os.path.exists(r_txt) and os.path.getsize(r_txt) > 0


def merged_manifest(test_folders):
    """The app's manifest with ${applicationId} filled in and the test AARs' activities
    (ui-test-manifest's ComponentActivity for createComposeRule()) added to <application>."""
    with open("src/main/AndroidManifest.xml", encoding="utf-8") as f:
        text = f.read().replace("${applicationId}", PACKAGE)
    extra = ""
    for folder in test_folders:
        with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as f:
            m = re.search(r"<application[^>]*?(?<!/)>(.*)</application>", f.read(), re.S)
        if m:
            extra += m.group(1)
    text = text.replace("</application>", extra + "</application>")
    path = os.path.join(work, "AndroidManifest.xml")
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)
    return path


def main():
    os.makedirs(work, exist_ok=True)
    known_attrs = framework_attrs()
    main_aars = unpack("main", known_attrs)
    test_aars = unpack("test", known_attrs)
    manifest = merged_manifest(test_aars)

    apk = os.path.join(work, "app.ap_")
    gen = os.path.join(work, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK, "-F", apk, "-J", gen, "-S", "src/main/res"]
    all_aars = main_aars + test_aars
    for folder in all_aars:
        if os.path.isdir(os.path.join(folder, "res")):
            cmd += ["-S", os.path.join(folder, "res")]
    for folder in ["src/main"] + all_aars:
        if os.path.isdir(os.path.join(folder, "assets")):
            cmd += ["-A", os.path.join(folder, "assets")]
    packages = {scope: sorted({manifest_package(f) for f in folders if has_r(f)})
                for scope, folders in (("main", main_aars), ("test", test_aars))}
    packages["test"] = [p for p in packages["test"] if p not in packages["main"]]
    cmd += ["--extra-packages", ":".join(packages["main"] + packages["test"])]
    run(cmd)

    # The app's R.java stays hand-made; src/test/.../RFieldsTest checks it against the apk.
    os.remove(os.path.join(gen, *PACKAGE.split("."), "R.java"))
    for scope in ("main", "test"):
        sources = []
        for package in packages[scope]:
            path = os.path.join(gen, *package.split("."), "R.java")
            with open(path, encoding="utf-8") as f:
                text = f.read()
            # android:lStar (API 31) was dropped from core's styleable; core still reads the field.
            m = re.search(r"public static final int ColorStateListItem_lStar\s*=\s*(\d+);", text)
            if m and "ColorStateListItem_android_lStar" not in text:
                text = text.replace(m.group(0), m.group(0) + "\n        public static final int "
                                    "ColorStateListItem_android_lStar = %s;" % m.group(1))
                with open(path, "w", encoding="utf-8") as f:
                    f.write(text)
            sources.append(path)
        if sources:
            run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", out_dirs[scope]] + sources)

    config = os.path.join(out_dirs["test"], "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (apk, manifest, PACKAGE))


main()
