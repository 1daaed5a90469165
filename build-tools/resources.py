#!/usr/bin/env python3
"""Unpacks the AARs (their classes go to target/classes) and links the app's resources with those of the unpacked AARs, the way an Android build would.

Writes public.xml from the hand-written R.java files so that resources.arsc carries their ids,
runs Debian's aapt against framework-res.apk, and writes the R classes of the AAR packages
(the hand-written R classes stay as they are).
Usage: resources.py <project dir> <build dir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

project, build = sys.argv[1], sys.argv[2]
framework = "/usr/share/android-framework-res/framework-res.apk"
hand_written = ["src/main/java/org/jalvator/app/R.java", "src/main/java/androidx/compose/material3/R.java"]

public_dir = os.path.join(build, "res-public", "values")
os.makedirs(public_dir, exist_ok=True)
entries = {}
for path in hand_written:
    kind = None
    for line in open(os.path.join(project, path), encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+) = (0x[0-9a-fA-F]+);", line)
        if m and kind:
            name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
            entries[(kind, name)] = m.group(2)
with open(os.path.join(public_dir, "public.xml"), "w", encoding="utf-8") as out:
    out.write("<resources>\n")
    for (kind, name), value in sorted(entries.items(), key=lambda e: e[1]):
        out.write(f'    <public type="{kind}" name="{name}" id="{value}" />\n')
    out.write("</resources>\n")

for aar in glob.glob(os.path.join(build, "aars", "*.aar")):
    folder = os.path.join(build, "aar", os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as archive:
        archive.extractall(folder)
    for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as archive:
                archive.extractall(os.path.join(build, "classes"))

packages, res_dirs = [], []
for aar in sorted(glob.glob(os.path.join(build, "aar", "*"))):
    manifest = os.path.join(aar, "AndroidManifest.xml")
    if not os.path.exists(manifest) or os.path.basename(aar).startswith(("monitor-", "espresso-")):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
    if os.path.getsize(os.path.join(aar, "R.txt")) if os.path.exists(os.path.join(aar, "R.txt")) else 0:
        packages.append(package)
    if os.path.isdir(os.path.join(aar, "res")):
        res_dirs.append(os.path.join(aar, "res"))
        for values in glob.glob(os.path.join(aar, "res", "values*", "*.xml")):
            text = open(values, encoding="utf-8").read()  # aapt2's <id/> is aapt's <item type="id"/>
            open(values, "w", encoding="utf-8").write(re.sub(r"<id name=", '<item type="id" name=', text)
                .replace('<attr name="android:lStar"/>', ""))  # lStar is newer than framework-res

gen = os.path.join(build, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(project, "src/main/AndroidManifest.xml"),
           "-A", os.path.join(project, "src/main/assets"),
           "-S", os.path.join(project, "src/main/res"), "-S", os.path.join(build, "res-public")]
for res in res_dirs:
    command += ["-S", res]
command += ["-I", framework, "-J", gen, "--extra-packages", ":".join(packages),
            "-F", os.path.join(build, "resources.ap_")]
subprocess.run(command, check=True)
for path in hand_written:
    generated = os.path.join(gen, os.path.relpath(path, "src/main/java"))
    if os.path.exists(generated):
        os.remove(generated)
