/*
 * Scans the main sources for message keys and checks that both the English and the French property
 * files define each one. A second test then starts a server in French and reads translated
 * replies.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The message files: every key the code looks up, in English and French. */
class MessagesTest {

    /**
     * Group 1 captures a key from a getMessage call, from the third string of a new Tip, or from
     * any literal starting with shop.category. or plugins.
     */
    private static final Pattern[] KEY_USES = {
        Pattern.compile("getMessage\\(\"([^\"]+)\""),
        Pattern.compile("new Tip\\(\"[^\"]*\", \"[^\"]*\", \"([^\"]+)\""),
        Pattern.compile("\"((?:shop\\.category|plugins)\\.[a-z_.]+)\"")
    };

    private static Properties load(String language) throws IOException {
        Properties properties = new Properties();
        // The file is read from target/classes, so resources must be copied there first. A UTF-8
        // reader is used because Properties.load on a raw stream assumes ISO-8859-1 and would
        // garble accents.
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(
                Path.of("target/classes/messages/messages_" + language + ".properties")), StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        return properties;
    }

    @Test
    void everyKeyTheCodeLooksUpExistsInBothLanguages() throws IOException {
        Set<String> keys = new TreeSet<>();
        try (Stream<Path> sources = Files.walk(Path.of("../src/main/java"))) {
            // Casting the stream's iterator to Iterable allows a plain loop, where
            // Files.readString can throw IOException, which a forEach lambda could not.
            for (Path source : (Iterable<Path>) sources.filter(p -> p.toString().endsWith(".java"))::iterator) {
                String code = Files.readString(source);
                for (Pattern use : KEY_USES) {
                    Matcher matcher = use.matcher(code);
                    while (matcher.find()) {
                        keys.add(matcher.group(1));
                    }
                }
            }
        }
        // Over 400 keys shows the patterns still match, so an empty set cannot pass unnoticed.
        assertTrue(keys.size() > 400);
        for (String language : new String[] {"en", "fr"}) {
            Set<String> missing = new TreeSet<>(keys);
            // Whatever remains after removing the defined keys is missing in that language.
            missing.removeAll(load(language).stringPropertyNames());
            assertEquals(Set.of(), missing, "missing in messages_" + language);
        }
    }

    @Test
    void playerTextsFollowTheConfiguredLanguage() throws Exception {
        try (TestServer server = TestServer.start(Map.of("language.plugin", "fr"))) {
            String welcome = server.run("join Alice");
            assertTrue(welcome.contains("[to Alice] Bienvenue sur le serveur !"), welcome);
            // Alice is not op, so /restart is refused, in French.
            assertTrue(server.run("Alice /restart").contains("Permission refusée"));
            server.run("join Admin op");
            assertTrue(server.run("Admin /land").contains("Étape 1/3: Premier coin"));
        }
    }
}
