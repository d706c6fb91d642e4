#!/bin/sh
# Run by Maven before compile with the pom's AARs (group:artifact:version) as $1, which Maven can't
# take as dependencies: a pom of its own copies them, then each classes.jar goes into target/classes
# with an R class for its package made from its R.txt, every id unique as in a merged app.
set -e
mkdir -p target/aars target/r target/classes
cd target
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>aars</groupId><artifactId>aars</artifactId><version>1</version>'
  echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>'
  echo '<configuration><outputDirectory>.</outputDirectory><artifactItems>'
  printf '%s\n' $1 | awk -F: '{ print "<artifactItem><groupId>" $1 "</groupId><artifactId>" $2 "</artifactId><version>" $3 "</version><type>aar</type></artifactItem>" }'
  echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > aars/pom.xml
(cd aars && mvn -q dependency:copy)
k=0
for f in aars/*.aar; do
  rm -rf x && mkdir x && unzip -q "$f" -d x
  [ ! -f x/classes.jar ] || unzip -qo x/classes.jar -d classes
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' x/AndroidManifest.xml | head -n 1)
  if [ -s x/R.txt ]; then
    d=r/$(echo "$p" | tr . /) && mkdir -p "$d"
    sort -k2,2 x/R.txt | awk -v p="$p" -v b=$((0x7f000000 + k * 65536)) '
      BEGIN { print "package " p "; public final class R {" }
      $2 != c { if (c) print "}"; c = $2; print "public static final class " c " {" }
      $1 == "int[]" { n = $3; sub(/^[^{]*/, ""); print "public static int[] " n " = " $0 ";" }
      $1 == "int" { print "public static int " $3 " = " ($2 == "styleable" ? $4 : b + NR) ";" }
      END { if (c) print "}"; print "}" }' > "$d/R.java"
  fi
  k=$((k + 1))
done
rm -rf x
javac -nowarn -d classes $(find r -name R.java)
