/*
 * Holds the relationship links of a music contributor as a Jackson-mapped bean, with one nullable
 * field per link. Each link has a JSON name constant, a fluent method that assigns it and returns
 * this for chaining, and an annotated getter and setter that Jackson uses for writing and reading.
 * equals, hashCode and toString all cover the same nine fields. toUrlQueryString turns whichever
 * links are set into query parameters by passing each one a key and joining what it returns.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Fixes the order in which Jackson writes the properties, using the same constants as the accessor
 * annotations so the names stay consistent.
 */
@JsonPropertyOrder({
    MusicContributorRelationships.JSON_PROPERTY_TRANSLATIONS,
    MusicContributorRelationships.JSON_PROPERTY_PRIMARY_GENRE,
    MusicContributorRelationships.JSON_PROPERTY_MUSIC_GENRES,
    MusicContributorRelationships.JSON_PROPERTY_CREATING_PROVIDER,
    MusicContributorRelationships.JSON_PROPERTY_MEMBER_OF,
    MusicContributorRelationships.JSON_PROPERTY_ALBUMS,
    MusicContributorRelationships.JSON_PROPERTY_ALBUM_ROLES,
    MusicContributorRelationships.JSON_PROPERTY_SONGS,
    MusicContributorRelationships.JSON_PROPERTY_SONG_ROLES
})

public class MusicContributorRelationships {
  // Each JSON_PROPERTY constant is the wire name of its field and is shared by @JsonPropertyOrder
  // and the @JsonProperty annotations.
  public static final String JSON_PROPERTY_TRANSLATIONS = "translations";
  // Null means the link is absent; toString prints it as "null" and toUrlQueryString skips it.
  private MusicContributorRelationshipsTranslations translations;

  public static final String JSON_PROPERTY_PRIMARY_GENRE = "primaryGenre";
  // Typed with AudiobookRelationshipsPrimaryGenre; the JSON key comes from the constant above, not
  // from the type name.
  private AudiobookRelationshipsPrimaryGenre primaryGenre;

  public static final String JSON_PROPERTY_MUSIC_GENRES = "musicGenres";
  private AlbumRelationshipsMusicGenres musicGenres;

  public static final String JSON_PROPERTY_CREATING_PROVIDER = "creatingProvider";
  private MusicContributorRelationshipsCreatingProvider creatingProvider;

  public static final String JSON_PROPERTY_MEMBER_OF = "memberOf";
  // Typed with AlbumRelationshipsMusicContributors, while the key written and read is "memberOf".
  private AlbumRelationshipsMusicContributors memberOf;

  public static final String JSON_PROPERTY_ALBUMS = "albums";
  private MusicContributorRelationshipsAlbums albums;

  public static final String JSON_PROPERTY_ALBUM_ROLES = "albumRoles";
  private MusicContributorRelationshipsAlbumRoles albumRoles;

  public static final String JSON_PROPERTY_SONGS = "songs";
  private AlbumRelationshipsSongs songs;

  public static final String JSON_PROPERTY_SONG_ROLES = "songRoles";
  private MusicContributorRelationshipsSongRoles songRoles;

  // Jackson can create the bean with this constructor and then fill it through the annotated
  // setters; every link starts as null.
  public MusicContributorRelationships() {
  }

  // This is the fluent form of setTranslations: it performs the same assignment but returns this,
  // for example new MusicContributorRelationships().translations(t).albums(a).
  public MusicContributorRelationships translations(MusicContributorRelationshipsTranslations translations) {
    this.translations = translations;
    return this;
  }

   /**
   * Get translations
   * @return translations
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_TRANSLATIONS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public MusicContributorRelationshipsTranslations getTranslations() {
    return translations;
  }


  // Jackson calls this when reading the "translations" key. USE_DEFAULTS leaves the decision to
  // include a null value to the mapper's configuration.
  @JsonProperty(JSON_PROPERTY_TRANSLATIONS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setTranslations(MusicContributorRelationshipsTranslations translations) {
    this.translations = translations;
  }


  // Fluent assignment that chains in the same way as translations(...).
  public MusicContributorRelationships primaryGenre(AudiobookRelationshipsPrimaryGenre primaryGenre) {
    this.primaryGenre = primaryGenre;
    return this;
  }

   /**
   * Get primaryGenre
   * @return primaryGenre
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_PRIMARY_GENRE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AudiobookRelationshipsPrimaryGenre getPrimaryGenre() {
    return primaryGenre;
  }


  @JsonProperty(JSON_PROPERTY_PRIMARY_GENRE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setPrimaryGenre(AudiobookRelationshipsPrimaryGenre primaryGenre) {
    this.primaryGenre = primaryGenre;
  }


  public MusicContributorRelationships musicGenres(AlbumRelationshipsMusicGenres musicGenres) {
    this.musicGenres = musicGenres;
    return this;
  }

   /**
   * Get musicGenres
   * @return musicGenres
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_MUSIC_GENRES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AlbumRelationshipsMusicGenres getMusicGenres() {
    return musicGenres;
  }


  @JsonProperty(JSON_PROPERTY_MUSIC_GENRES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setMusicGenres(AlbumRelationshipsMusicGenres musicGenres) {
    this.musicGenres = musicGenres;
  }


  // Fluent assignment; passing null clears the link, and the link is then left out of the query
  // string.
  public MusicContributorRelationships creatingProvider(MusicContributorRelationshipsCreatingProvider creatingProvider) {
    this.creatingProvider = creatingProvider;
    return this;
  }

   /**
   * Get creatingProvider
   * @return creatingProvider
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_CREATING_PROVIDER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public MusicContributorRelationshipsCreatingProvider getCreatingProvider() {
    return creatingProvider;
  }


  @JsonProperty(JSON_PROPERTY_CREATING_PROVIDER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setCreatingProvider(MusicContributorRelationshipsCreatingProvider creatingProvider) {
    this.creatingProvider = creatingProvider;
  }


  public MusicContributorRelationships memberOf(AlbumRelationshipsMusicContributors memberOf) {
    this.memberOf = memberOf;
    return this;
  }

   /**
   * Get memberOf
   * @return memberOf
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_MEMBER_OF)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AlbumRelationshipsMusicContributors getMemberOf() {
    return memberOf;
  }


  @JsonProperty(JSON_PROPERTY_MEMBER_OF)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setMemberOf(AlbumRelationshipsMusicContributors memberOf) {
    this.memberOf = memberOf;
  }


  // Fluent assignment for the albums link, which is a separate field from albumRoles below.
  public MusicContributorRelationships albums(MusicContributorRelationshipsAlbums albums) {
    this.albums = albums;
    return this;
  }

   /**
   * Get albums
   * @return albums
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_ALBUMS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public MusicContributorRelationshipsAlbums getAlbums() {
    return albums;
  }


  @JsonProperty(JSON_PROPERTY_ALBUMS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAlbums(MusicContributorRelationshipsAlbums albums) {
    this.albums = albums;
  }


  // Fluent assignment for the albumRoles link; it has its own JSON key "albumRoles", distinct from
  // "albums".
  public MusicContributorRelationships albumRoles(MusicContributorRelationshipsAlbumRoles albumRoles) {
    this.albumRoles = albumRoles;
    return this;
  }

   /**
   * Get albumRoles
   * @return albumRoles
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_ALBUM_ROLES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public MusicContributorRelationshipsAlbumRoles getAlbumRoles() {
    return albumRoles;
  }


  @JsonProperty(JSON_PROPERTY_ALBUM_ROLES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAlbumRoles(MusicContributorRelationshipsAlbumRoles albumRoles) {
    this.albumRoles = albumRoles;
  }


  public MusicContributorRelationships songs(AlbumRelationshipsSongs songs) {
    this.songs = songs;
    return this;
  }

   /**
   * Get songs
   * @return songs
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_SONGS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AlbumRelationshipsSongs getSongs() {
    return songs;
  }


  @JsonProperty(JSON_PROPERTY_SONGS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSongs(AlbumRelationshipsSongs songs) {
    this.songs = songs;
  }


  // Fluent assignment for the last link, which is also the last in the property order.
  public MusicContributorRelationships songRoles(MusicContributorRelationshipsSongRoles songRoles) {
    this.songRoles = songRoles;
    return this;
  }

   /**
   * Get songRoles
   * @return songRoles
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_SONG_ROLES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public MusicContributorRelationshipsSongRoles getSongRoles() {
    return songRoles;
  }


  @JsonProperty(JSON_PROPERTY_SONG_ROLES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSongRoles(MusicContributorRelationshipsSongRoles songRoles) {
    this.songRoles = songRoles;
  }

  // Requires exactly the same runtime class, so a subclass instance never equals a plain instance;
  // the nine fields are then compared with the null-safe Objects.equals.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MusicContributorRelationships musicContributorRelationships = (MusicContributorRelationships) o;
    return Objects.equals(this.translations, musicContributorRelationships.translations) &&
        Objects.equals(this.primaryGenre, musicContributorRelationships.primaryGenre) &&
        Objects.equals(this.musicGenres, musicContributorRelationships.musicGenres) &&
        Objects.equals(this.creatingProvider, musicContributorRelationships.creatingProvider) &&
        Objects.equals(this.memberOf, musicContributorRelationships.memberOf) &&
        Objects.equals(this.albums, musicContributorRelationships.albums) &&
        Objects.equals(this.albumRoles, musicContributorRelationships.albumRoles) &&
        Objects.equals(this.songs, musicContributorRelationships.songs) &&
        Objects.equals(this.songRoles, musicContributorRelationships.songRoles);
  }

  @Override
  public int hashCode() {
    // Hashes the same nine fields that equals compares, so equal objects always produce equal
    // hashes.
    return Objects.hash(translations, primaryGenre, musicGenres, creatingProvider, memberOf, albums, albumRoles, songs, songRoles);
  }

  @Override
  public String toString() {
    // An empty bean prints as "class MusicContributorRelationships {", then one line per field
    // such as "    translations: null", then "}".
    StringBuilder sb = new StringBuilder();
    sb.append("class MusicContributorRelationships {\n");
    sb.append("    translations: ").append(toIndentedString(translations)).append("\n");
    sb.append("    primaryGenre: ").append(toIndentedString(primaryGenre)).append("\n");
    sb.append("    musicGenres: ").append(toIndentedString(musicGenres)).append("\n");
    sb.append("    creatingProvider: ").append(toIndentedString(creatingProvider)).append("\n");
    sb.append("    memberOf: ").append(toIndentedString(memberOf)).append("\n");
    sb.append("    albums: ").append(toIndentedString(albums)).append("\n");
    sb.append("    albumRoles: ").append(toIndentedString(albumRoles)).append("\n");
    sb.append("    songs: ").append(toIndentedString(songs)).append("\n");
    sb.append("    songRoles: ").append(toIndentedString(songRoles)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A missing field prints as the literal word null rather than throwing.
    if (o == null) {
      return "null";
    }
    // Nested output lines are indented by four spaces, so "a\nb" becomes "a\n    b" and sits under
    // its field label.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Create a string containing the query parameters
   */
  public String toUrlQueryString() {
    // A null prefix gives plain keys such as "albums", with no brackets.
    return this.toUrlQueryString(null);
  }

  /**
   * Create a string containing the query parameters
   */
  public String toUrlQueryString(String prefix) {
    String suffix = "";
    String containerSuffix = "";
    String containerPrefix = "";
    // With the prefix "relationships", each link is keyed as "relationships[albums]" and so on;
    // with a null prefix the key is just "albums".
    if (prefix == null) {
      // style=form, explode=true, e.g. /pet?name=cat&type=manx
      prefix = "";
    } else {
      // deepObject style e.g. /pet?id[name]=cat&id[type]=manx
      prefix = prefix + "[";
      suffix = "]";
      containerSuffix = "]";
      containerPrefix = "[";
    }

    // Only non-null links contribute, so with all nine links null the result is an empty string.
    StringJoiner joiner = new StringJoiner("&");

    // add `translations` to the URL query string
    if (getTranslations() != null) {
      // Each link builds its own parameters under the key given here; this method only supplies
      // the key and joins the results.
      joiner.add(getTranslations().toUrlQueryString(prefix + "translations" + suffix));
    }

    // add `primaryGenre` to the URL query string
    if (getPrimaryGenre() != null) {
      joiner.add(getPrimaryGenre().toUrlQueryString(prefix + "primaryGenre" + suffix));
    }

    // add `musicGenres` to the URL query string
    if (getMusicGenres() != null) {
      joiner.add(getMusicGenres().toUrlQueryString(prefix + "musicGenres" + suffix));
    }

    // add `creatingProvider` to the URL query string
    if (getCreatingProvider() != null) {
      joiner.add(getCreatingProvider().toUrlQueryString(prefix + "creatingProvider" + suffix));
    }

    // add `memberOf` to the URL query string
    if (getMemberOf() != null) {
      joiner.add(getMemberOf().toUrlQueryString(prefix + "memberOf" + suffix));
    }

    // add `albums` to the URL query string
    if (getAlbums() != null) {
      joiner.add(getAlbums().toUrlQueryString(prefix + "albums" + suffix));
    }

    // add `albumRoles` to the URL query string
    if (getAlbumRoles() != null) {
      joiner.add(getAlbumRoles().toUrlQueryString(prefix + "albumRoles" + suffix));
    }

    // add `songs` to the URL query string
    if (getSongs() != null) {
      joiner.add(getSongs().toUrlQueryString(prefix + "songs" + suffix));
    }

    // add `songRoles` to the URL query string
    if (getSongRoles() != null) {
      joiner.add(getSongRoles().toUrlQueryString(prefix + "songRoles" + suffix));
    }

    // Parameters appear in field order, which matches the @JsonPropertyOrder list, and are
    // separated by "&".
    return joiner.toString();
  }
}
