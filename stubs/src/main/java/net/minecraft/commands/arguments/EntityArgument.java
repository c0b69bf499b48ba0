// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** A single-entity argument: @s, @p, @r, @e[...] / @a[...] limited to one, a player name or a UUID.
 *  Options: type=[!]id|#tag, limit=N, sort=nearest|furthest|random|arbitrary, name=[!]text, tag=[!]text. */
public class EntityArgument implements ArgumentType<Object> {
    private static final SimpleCommandExceptionType NOT_SINGLE = new SimpleCommandExceptionType(
            new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
    private static final SimpleCommandExceptionType NOT_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    private static final SimpleCommandExceptionType INVALID_NAME = new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    private static final SimpleCommandExceptionType MISSING_TYPE = new SimpleCommandExceptionType(new LiteralMessage("Missing selector type"));
    private static final SimpleCommandExceptionType UNTERMINATED = new SimpleCommandExceptionType(new LiteralMessage("Expected end of options"));
    private static final SimpleCommandExceptionType LIMIT_TOO_SMALL = new SimpleCommandExceptionType(new LiteralMessage("Limit must be at least 1"));
    private static final DynamicCommandExceptionType UNKNOWN_SELECTOR = new DynamicCommandExceptionType(v -> new LiteralMessage("Unknown selector type '" + v + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_OPTION = new DynamicCommandExceptionType(v -> new LiteralMessage("Unknown option '" + v + "'"));
    private static final DynamicCommandExceptionType VALUELESS = new DynamicCommandExceptionType(v -> new LiteralMessage("Expected value for option '" + v + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_SORT = new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid or unknown sort type '" + v + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_TYPE = new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid or unknown entity type '" + v + "'"));
    private static final SimpleCommandExceptionType INVALID_ID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));

    /**
     * Overrides neither listSuggestions nor getExamples, so both stay empty; the game's argument
     * suggests selectors and player names and lists examples.
     */
    private EntityArgument() {
    }

    /** entity(): a single-entity selector argument */
    public static EntityArgument m_91449_() { return new EntityArgument(); }

    /** getEntity(ctx, name) */
    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        // No permission check is made here, while the game rejects @ selectors from a source below
        // permission level 2.
        List<Entity> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw NOT_FOUND.create();
        return found.get(0);
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        // Hands back the stub's own Selector, so getEntity reads it as Selector.class; the game's
        // argument parses to an EntitySelector.
        int start = reader.getCursor();
        Selector selector = reader.canRead() && reader.peek() == '@' ? parseSelector(reader) : parseName(reader);
        if (selector.limit > 1) {
            reader.setCursor(start);
            throw NOT_SINGLE.createWithContext(reader);
        }
        return selector;
    }

    private enum Kind { SELF, NEAREST_PLAYER, RANDOM_PLAYER, ALL_PLAYERS, ALL_ENTITIES, NAME, BY_UUID }

    private enum Sort { NEAREST, FURTHEST, RANDOM, ARBITRARY }

    private record Filter(String value, boolean negated) {
    }

    private static Selector parseName(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String token = reader.getString().substring(start, reader.getCursor());
        Selector selector = new Selector();
        selector.limit = 1;
        try {
            selector.uuid = UUID.fromString(token);
            selector.kind = Kind.BY_UUID;
            return selector;
        } catch (IllegalArgumentException notUuid) {
            if (token.isEmpty() || token.length() > 16) {
                reader.setCursor(start);
                throw INVALID_NAME.createWithContext(reader);
            }
            selector.kind = Kind.NAME;
            selector.playerName = token;
            return selector;
        }
    }

    private static Selector parseSelector(StringReader reader) throws CommandSyntaxException {
        reader.skip();
        if (!reader.canRead()) throw MISSING_TYPE.createWithContext(reader);
        int typeStart = reader.getCursor();
        char type = reader.read();
        Selector selector = new Selector();
        switch (type) {
            case 's' -> { selector.kind = Kind.SELF; selector.limit = 1; }
            case 'p' -> { selector.kind = Kind.NEAREST_PLAYER; selector.limit = 1; selector.sort = Sort.NEAREST; }
            case 'r' -> { selector.kind = Kind.RANDOM_PLAYER; selector.limit = 1; selector.sort = Sort.RANDOM; }
            case 'a' -> selector.kind = Kind.ALL_PLAYERS;
            case 'e' -> selector.kind = Kind.ALL_ENTITIES;
            default -> {
                reader.setCursor(typeStart);
                throw UNKNOWN_SELECTOR.createWithContext(reader, "@" + type);
            }
        }
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            parseOptions(reader, selector);
        }
        return selector;
    }

    private static void parseOptions(StringReader reader, Selector selector) throws CommandSyntaxException {
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            reader.skipWhitespace();
            int keyStart = reader.getCursor();
            String key = reader.readUnquotedString();
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != '=') {
                reader.setCursor(keyStart);
                throw VALUELESS.createWithContext(reader, key);
            }
            reader.skip();
            reader.skipWhitespace();
            parseOption(reader, selector, key, keyStart);
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
            } else if (!reader.canRead() || reader.peek() != ']') {
                throw UNTERMINATED.createWithContext(reader);
            }
        }
        if (!reader.canRead()) throw UNTERMINATED.createWithContext(reader);
        reader.skip();
    }

    private static void parseOption(StringReader reader, Selector selector, String key, int keyStart) throws CommandSyntaxException {
        switch (key) {
            case "type" -> {
                boolean negated = readNegation(reader);
                boolean tag = reader.canRead() && reader.peek() == '#';
                if (tag) reader.skip();
                int start = reader.getCursor();
                ResourceLocation id = readId(reader);
                if (tag) {
                    selector.typeTags.add(new Filter(id.toString(), negated));
                } else {
                    if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
                        reader.setCursor(start);
                        throw UNKNOWN_TYPE.createWithContext(reader, id.toString());
                    }
                    selector.types.add(new Filter(id.toString(), negated));
                }
            }
            case "limit" -> {
                int start = reader.getCursor();
                int limit = reader.readInt();
                if (limit < 1) {
                    reader.setCursor(start);
                    throw LIMIT_TOO_SMALL.createWithContext(reader);
                }
                selector.limit = limit;
            }
            case "sort" -> {
                int start = reader.getCursor();
                String name = reader.readUnquotedString();
                selector.sort = switch (name) {
                    case "nearest" -> Sort.NEAREST;
                    case "furthest" -> Sort.FURTHEST;
                    case "random" -> Sort.RANDOM;
                    case "arbitrary" -> Sort.ARBITRARY;
                    default -> {
                        reader.setCursor(start);
                        throw UNKNOWN_SORT.createWithContext(reader, name);
                    }
                };
            }
            case "name" -> {
                boolean negated = readNegation(reader);
                selector.names.add(new Filter(reader.readString(), negated));
            }
            case "tag" -> {
                boolean negated = readNegation(reader);
                selector.tags.add(new Filter(reader.readUnquotedString(), negated));
            }
            // Keys such as distance, x, y, z, level, scores, team or gamemode end up here as
            // unknown, though the game accepts them.
            default -> {
                reader.setCursor(keyStart);
                throw UNKNOWN_OPTION.createWithContext(reader, key);
            }
        }
    }

    private static boolean readNegation(StringReader reader) {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == '!') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private static ResourceLocation readId(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        ResourceLocation id = ResourceLocation.m_135820_(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw INVALID_ID.createWithContext(reader);
        }
        return id;
    }

    private static boolean isIdChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    /** The parsed selector; resolved against the source's level when the command runs. */
    public static final class Selector {
        private Kind kind;
        private int limit = Integer.MAX_VALUE;
        private Sort sort = Sort.ARBITRARY;
        private String playerName;
        private UUID uuid;
        private final List<Filter> types = new ArrayList<>();
        private final List<Filter> typeTags = new ArrayList<>();
        private final List<Filter> names = new ArrayList<>();
        private final List<Filter> tags = new ArrayList<>();

        public List<Entity> find(CommandSourceStack source) {
            Entity self = source.standInEntity();
            List<Entity> candidates = new ArrayList<>();
            switch (kind) {
                case SELF -> {
                    if (self != null) candidates.add(self);
                }
                case NAME -> {
                    MinecraftServer server = source.standInServer();
                    // Without a server this falls back to the level's entities; the game resolves
                    // names through the server's player list.
                    Iterable<? extends Entity> players = server != null ? server.m_6846_().m_11314_() : levelEntities(source);
                    for (Entity entity : players) {
                        if (entity instanceof Player player && player.m_36316_().getName().equalsIgnoreCase(playerName)) {
                            candidates.add(entity);
                            break;
                        }
                    }
                }
                // Only the source's level is searched; the game looks the UUID up in every level
                // of the server.
                case BY_UUID -> {
                    for (Entity entity : levelEntities(source)) {
                        if (uuid.equals(entity.m_20148_())) candidates.add(entity);
                    }
                }
                // Candidates come from the source's level alone; without position options the game
                // gathers players, and @e entities, from every level.
                default -> {
                    boolean playersOnly = kind != Kind.ALL_ENTITIES;
                    for (Entity entity : levelEntities(source)) {
                        if (entity.m_6084_() && (!playersOnly || entity instanceof Player)) candidates.add(entity);
                    }
                }
            }
            candidates.removeIf(entity -> !matches(entity));
            // Distances are measured from the source entity, or from 0, 0, 0 when there is none;
            // the game measures from the source's position.
            double x = self != null ? self.m_20185_() : 0.0D;
            double y = self != null ? self.m_20186_() : 0.0D;
            double z = self != null ? self.m_20189_() : 0.0D;
            Comparator<Entity> byDistance = Comparator.comparingDouble(e -> square(e.m_20185_() - x) + square(e.m_20186_() - y) + square(e.m_20189_() - z));
            switch (sort) {
                case NEAREST -> candidates.sort(byDistance);
                case FURTHEST -> candidates.sort(byDistance.reversed());
                case RANDOM -> Collections.shuffle(candidates);
                case ARBITRARY -> {
                }
            }
            return candidates.size() > limit ? new ArrayList<>(candidates.subList(0, limit)) : candidates;
        }

        private boolean matches(Entity entity) {
            ResourceLocation typeId = EntityType.m_20613_(entity.m_6095_());
            for (Filter filter : types) {
                if (filter.value.equals(String.valueOf(typeId)) == filter.negated) return false;
            }
            for (Filter filter : typeTags) {
                TagKey<EntityType<?>> tag = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(filter.value));
                if (entity.m_6095_().m_204039_(tag) == filter.negated) return false;
            }
            for (Filter filter : names) {
                if (entity.m_7755_().getString().equals(filter.value) == filter.negated) return false;
            }
            for (Filter filter : tags) {
                // tag= (empty) selects entities without tags, tag=! those with any
                boolean has = filter.value.isEmpty() ? entity.m_19880_().isEmpty() : entity.m_19880_().contains(filter.value);
                if (has == filter.negated) return false;
            }
            return true;
        }

        private static double square(double d) { return d * d; }

        private static Iterable<Entity> levelEntities(CommandSourceStack source) {
            Level level = source.standInLevel();
            return level != null ? level.standInEntities() : List.of();
        }
    }
}
