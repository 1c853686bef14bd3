#!/usr/bin/env python3
"""The Android part of the Maven build, with no Android SDK (run by exec-maven-plugin at initialize).

1. Unpacks the classes of the AARs that maven-dependency-plugin listed: runtime ones into
   target/classes, test-only ones into target/test-classes.
2. Copies each AAR's res/ and fixes what Debian's aapt v1 (API 29 framework) can't read.
3. Writes the stand-in MoGe-2 model into the assets (stubs/model/make_moge2_stub.py).
4. Compiles the resources with aapt into target/localdeep.ap_ and checks that the checked-in
   R.java keeps aapt's ids; writes one R class per library package from its R.txt.
5. Writes Robolectric's test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.garnelor.localdeep"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
ASSETS = os.path.join(T, "assets")
AAPT_R = os.path.join(T, "aapt-r")
LIBRARY_R = os.path.join(T, "generated-sources/library-r")
APK = os.path.join(T, "localdeep.ap_")


def aar_list(name):
    with open(os.path.join(T, f"aars-{name}.txt")) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unpack_classes(aar, dest):
    """classes.jar and libs/*.jar of one AAR; META-INF only keeps the Kotlin module files."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name != "classes.jar" and not (name.startswith("libs/") and name.endswith(".jar")):
                continue
            with z.open(name) as jar_file, zipfile.ZipFile(jar_file) as jar:
                for entry in jar.infolist():
                    n = entry.filename
                    if entry.is_dir() or (n.startswith("META-INF/") and not n.endswith(".kotlin_module")):
                        continue
                    jar.extract(entry, dest)


def framework_names():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x\w+ android:(\w+/[\w.]+):", out))


# ---------- aapt v1 fix-ups of newer library resources ----------

def fix_values(text, fw, macros):
    text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>\s*", "", text)
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r"<dimen (name=\"[^\"]+\")>([^<]*%)</dimen>", r'<item type="dimen" \1>\2</item>', text)

    def styleable(m):
        # A re-declared android: attr inside a styleable takes no format.
        body = re.sub(r'<attr (?=[^>]*name="android:)([^>]*?)\s*format="[^"]*"', r"<attr \1", m.group(0))
        return body.replace('<attr name="android:lStar"', '<attr name="android_lStar"')
    text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)

    def item(m):
        name = m.group(1)
        return "" if "attr/" + name not in fw else m.group(0)
    text = re.sub(r'<item name="android:(\w+)"[^>]*?(?:/>|>.*?</item>)', item, text, flags=re.S)
    return fix_refs(text, fw, macros)


def fix_refs(text, fw, macros):
    def macro(m):
        return macros.get(m.group(1), m.group(0))
    for _ in range(3):
        text = re.sub(r"@macro/(\w+)", macro, text)

    def ref(m):
        kind, name = m.group(1), m.group(2)
        if f"{kind}/{name}" in fw:
            return m.group(0)
        return {"color": "#FF808080", "dimen": "0dp"}.get(kind, m.group(0))
    return re.sub(r"@android:(color|dimen)/([\w.]+)", ref, text)


def fix_xml(text, fw, macros):
    text = text.replace('"@id/', '"@+id/')
    if "android:lStar" in text:
        text = text.replace("android:lStar", "app:lStar")
        if "xmlns:app=" not in text:
            text = re.sub(r"(<selector|<[\w.]+)", r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)

    def attr(m):
        return m.group(0) if "attr/" + m.group(1) in fw else ""
    text = re.sub(r'\s+android:(\w+)="[^"]*"', attr, text)
    return fix_refs(text, fw, macros)


def copy_res(aars, fw):
    macros = {}
    sources = []
    for aar in aars:
        z = zipfile.ZipFile(aar)
        files = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if files:
            sources.append((aar, z, files))
            for n in files:
                if "/values" in n and n.endswith(".xml"):
                    text = z.read(n).decode("utf-8")
                    macros.update(re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", text))
    for i, (aar, z, files) in enumerate(sources):
        dest = os.path.join(T, "aar-res", f"{i:02d}-" + os.path.basename(aar)[:-4])
        for n in files:
            out = os.path.join(dest, n[4:])
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(n)
            if n.endswith(".xml"):
                text = data.decode("utf-8")
                folder = n.split("/")[1]
                text = fix_values(text, fw, macros) if folder.startswith("values") else fix_xml(text, fw, macros)
                data = text.encode("utf-8")
            with open(out, "wb") as f:
                f.write(data)
    extra = os.path.join(T, "aar-res", "extra-attrs", "values")
    os.makedirs(extra, exist_ok=True)
    with open(os.path.join(extra, "attrs.xml"), "w") as f:
        f.write('<resources><attr name="android_lStar" format="float"/></resources>\n')


def aapt_table():
    """(type, name) -> Java value text, from the R.java that aapt wrote for every resource."""
    with open(os.path.join(AAPT_R, *PACKAGE.split("."), "R.java")) as f:
        text = f.read()
    table = {}
    for kind, body in re.findall(r"public static final class (\w+) \{(.*?)\n    \}", text, re.S):
        for name, value in re.findall(r"public static final int(?:\[\])? (\w+)\s*=\s*(\{.*?\}|[^;]+);", body, re.S):
            table[(kind, name)] = " ".join(value.split())
    return table


def check_app_r(table):
    """The checked-in R.java stays the app's R: each of its ids must be the one aapt gave."""
    with open(os.path.join(ROOT, "src/main/java", *PACKAGE.split("."), "R.java")) as f:
        text = f.read()
    drift = []
    for kind, body in re.findall(r"public static final class (\w+) \{(.*?)\n  \}", text, re.S):
        for name, value in re.findall(r"public static int (\w+) = (\d+);", body):
            if int(table.get((kind, name), "-1"), 0) != int(value):
                drift.append(f"{kind}.{name}: R.java {value}, aapt {table.get((kind, name))}")
    if drift:
        sys.exit("R.java drifted from res/values/public.xml:\n" + "\n".join(drift))


def write_library_r(aars, table):
    """One R class per library package, holding the fields of its R.txt with aapt's values."""
    fields = {}
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            if "R.txt" not in names:
                continue
            package = re.search(r'package="([\w.]+)"', z.read("AndroidManifest.xml").decode()).group(1)
            for line in z.read("R.txt").decode().splitlines():
                parts = line.split()
                if len(parts) >= 3 and (parts[1], parts[2]) in table:
                    fields.setdefault(package, {}).setdefault(parts[1], {})[parts[2]] = parts[0]
    shutil.rmtree(LIBRARY_R, ignore_errors=True)
    for package, kinds in fields.items():
        folder = os.path.join(LIBRARY_R, *package.split("."))
        os.makedirs(folder)
        out = [f"package {package};\n\npublic final class R {{"]
        for kind in sorted(kinds):
            out.append(f"  public static final class {kind} {{")
            for name, java_type in sorted(kinds[kind].items()):
                out.append(f"    public static final {java_type} {name} = {table[(kind, name)]};")
            out.append("  }")
        out.append("}\n")
        with open(os.path.join(folder, "R.java"), "w") as f:
            f.write("\n".join(out))


def write_test_config():
    folder = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_merged_assets={ASSETS}\n"
                f"android_resource_apk={APK}\nandroid_custom_package={PACKAGE}\n")


def main():
    main_aars = aar_list("main")
    test_aars = [a for a in aar_list("test") if a not in main_aars]
    stamp = os.path.join(T, "aars.stamp")
    listing = "\n".join(main_aars + ["--"] + test_aars)
    if not os.path.exists(stamp) or open(stamp).read() != listing:
        for aar in main_aars:
            unpack_classes(aar, os.path.join(T, "classes"))
        for aar in test_aars:
            unpack_classes(aar, os.path.join(T, "test-classes"))
        shutil.rmtree(os.path.join(T, "aar-res"), ignore_errors=True)
        copy_res(main_aars, framework_names())
        with open(stamp, "w") as f:
            f.write(listing)
    res_dirs = sorted(glob.glob(os.path.join(T, "aar-res", "*")))

    os.makedirs(ASSETS, exist_ok=True)
    subprocess.run([sys.executable, os.path.join(ROOT, "stubs/model/make_moge2_stub.py"),
                    os.path.join(ASSETS, "moge2-vits.onnx")], check=True)
    os.makedirs(AAPT_R, exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST,
           "-I", FRAMEWORK, "-S", os.path.join(ROOT, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-A", ASSETS, "-m", "-J", AAPT_R, "-F", APK]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit("aapt failed:\n" + r.stderr[-20000:])
    table = aapt_table()
    check_app_r(table)
    write_library_r(main_aars, table)
    write_test_config()


if __name__ == "__main__":
    main()
