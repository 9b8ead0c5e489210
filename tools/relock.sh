#!/bin/bash
# Regenerates the dependency block of pom.xml (between the LOCK markers) with tools/aarlock.py.
# Edit the roots and pins here, then run: tools/relock.sh [local-repo]
set -euo pipefail
cd "$(dirname "$0")/.."
REPO=${1:-$HOME/.m2/repository}
python3 tools/aarlock.py --repo "$REPO" \
  --bom androidx.compose:compose-bom:2026.06.01 \
  --force org.jetbrains.kotlin:kotlin-stdlib:2.3.21 \
  --force androidx.test:monitor:1.8.0 \
  --force org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.10.2 \
  --force org.jetbrains.kotlinx:kotlinx-coroutines-test:1.10.2 \
  --force org.jetbrains.kotlin:kotlin-stdlib-jdk7:2.3.21 \
  --force org.jetbrains.kotlin:kotlin-stdlib-jdk8:2.3.21 \
  --omit org.jetbrains.kotlin:kotlin-stdlib-common \
  --force androidx.room:room-ktx:2.6.1 \
  --omit androidx.room:room-ktx \
  --force androidx.work:work-testing:2.9.1 \
  main:androidx.compose.material3:material3:1.4.0 \
  main:androidx.compose.material:material-icons-extended:1.7.8 \
  main:androidx.navigation:navigation-compose:2.10.0 \
  main:androidx.activity:activity-compose:1.13.0 \
  main:androidx.lifecycle:lifecycle-runtime-compose:2.11.0 \
  main:androidx.lifecycle:lifecycle-viewmodel-compose:2.11.0 \
  main:androidx.lifecycle:lifecycle-process:2.11.0 \
  main:androidx.core:core-ktx:1.18.0 \
  main:androidx.room:room-runtime:2.7.0 \
  main:androidx.work:work-runtime:2.10.0 \
  main:androidx.work:work-runtime-ktx:2.10.0 \
  main:io.coil-kt:coil:2.7.0 \
  main:io.coil-kt:coil-compose:2.7.0 \
  main:io.coil-kt:coil-gif:2.7.0 \
  main:io.noties.markwon:core:4.6.2 \
  main:io.noties.markwon:ext-tables:4.6.2 \
  main:io.noties.markwon:ext-strikethrough:4.6.2 \
  main:io.noties.markwon:ext-tasklist:4.6.2 \
  main:io.noties.markwon:image:4.6.2 \
  main:io.noties.markwon:syntax-highlight:4.6.2 \
  main:com.squareup.retrofit2:retrofit:2.11.0 \
  main:com.squareup.retrofit2:converter-gson:2.11.0 \
  main:com.squareup.okhttp3:okhttp:4.12.0 \
  main:com.squareup.okhttp3:logging-interceptor:4.12.0 \
  main:com.google.code.gson:gson:2.11.0 \
  main:org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2 \
  test:androidx.compose.ui:ui-test-junit4:1.11.4 \
  test:androidx.compose.ui:ui-test-manifest:1.11.4 \
  test:androidx.work:work-testing:2.9.1 > target-lock.xml
python3 - <<'PY'
import re
pom = open('pom.xml').read(); block = open('target-lock.xml').read().rstrip('\n')
pom = re.sub(r'(<!-- LOCK BEGIN[^>]*-->).*?(\n\s*<!-- LOCK END -->)', lambda m: m.group(1) + '\n' + block + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
PY
rm target-lock.xml
echo "pom.xml: $(grep -c '<exclusion><groupId>\*' pom.xml) locked dependencies"
