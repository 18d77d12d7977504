/*
 * Holds the five optional relationship links of a song as a bean that Jackson binds by property
 * name. Each field has a chaining setter that returns this, plus a getter and setter pair
 * annotated with the field's JSON key; equals, hashCode and toString all cover the same five
 * fields. toUrlQueryString visits the non-null fields in declaration order, hands each one a key
 * built from the prefix so it can write its own query pairs, and joins the pieces with "&".
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Serialized property order matches the field order, which is also the order toUrlQueryString
 * emits the fields in.
 */
@JsonPropertyOrder({
    SongRelationships.JSON_PROPERTY_TRANSLATIONS,
    SongRelationships.JSON_PROPERTY_MUSIC_GENRES,
    SongRelationships.JSON_PROPERTY_PROVIDER,
    SongRelationships.JSON_PROPERTY_ALBUM,
    SongRelationships.JSON_PROPERTY_MUSIC_CONTRIBUTORS
})
public class SongRelationships {
  // Each key constant is shared by the getter and setter annotations, so the JSON name is defined
  // once per field.
  public static final String JSON_PROPERTY_TRANSLATIONS = "translations";
  private SongRelationshipsTranslations translations;

  public static final String JSON_PROPERTY_MUSIC_GENRES = "musicGenres";
  private AlbumRelationshipsMusicGenres musicGenres;

  public static final String JSON_PROPERTY_PROVIDER = "provider";
  private AlbumRelationshipsProvider provider;

  public static final String JSON_PROPERTY_ALBUM = "album";
  // Typed with the contributor-albums relationship model, while the JSON key stays the singular
  // "album".
  private MusicContributorRelationshipsAlbums album;

  public static final String JSON_PROPERTY_MUSIC_CONTRIBUTORS = "musicContributors";
  private AlbumRelationshipsMusicContributors musicContributors;

  // Assigns the field and returns this so calls can be chained, e.g. new
  // SongRelationships().translations(t).album(a); passing null clears the field.
  public SongRelationships translations(SongRelationshipsTranslations translations) {

    this.translations = translations;
    return this;
  }

   /**
   * Get translations
   * @return translations
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_TRANSLATIONS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public SongRelationshipsTranslations getTranslations() {
    return translations;
  }


  // Carries the same property annotation as the getter so Jackson reads and writes the field under
  // one key.
  @JsonProperty(JSON_PROPERTY_TRANSLATIONS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setTranslations(SongRelationshipsTranslations translations) {
    this.translations = translations;
  }


  public SongRelationships musicGenres(AlbumRelationshipsMusicGenres musicGenres) {

    this.musicGenres = musicGenres;
    return this;
  }

   /**
   * Get musicGenres
   * @return musicGenres
  **/
  @Nullable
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


  public SongRelationships provider(AlbumRelationshipsProvider provider) {

    this.provider = provider;
    return this;
  }

   /**
   * Get provider
   * @return provider
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_PROVIDER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AlbumRelationshipsProvider getProvider() {
    return provider;
  }


  @JsonProperty(JSON_PROPERTY_PROVIDER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setProvider(AlbumRelationshipsProvider provider) {
    this.provider = provider;
  }


  public SongRelationships album(MusicContributorRelationshipsAlbums album) {

    this.album = album;
    return this;
  }

   /**
   * Get album
   * @return album
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ALBUM)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public MusicContributorRelationshipsAlbums getAlbum() {
    return album;
  }


  @JsonProperty(JSON_PROPERTY_ALBUM)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAlbum(MusicContributorRelationshipsAlbums album) {
    this.album = album;
  }


  public SongRelationships musicContributors(AlbumRelationshipsMusicContributors musicContributors) {

    this.musicContributors = musicContributors;
    return this;
  }

   /**
   * Get musicContributors
   * @return musicContributors
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_MUSIC_CONTRIBUTORS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AlbumRelationshipsMusicContributors getMusicContributors() {
    return musicContributors;
  }


  @JsonProperty(JSON_PROPERTY_MUSIC_CONTRIBUTORS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setMusicContributors(AlbumRelationshipsMusicContributors musicContributors) {
    this.musicContributors = musicContributors;
  }





  @Override
  public boolean equals(Object o) {
    // Identity shortcut; it also makes an instance equal to itself when every field is null.
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // SongRelationships, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SongRelationships songRelationships = (SongRelationships) o;
    // Objects.equals compares null-safely, so two instances whose fields are all null are equal.
    return Objects.equals(this.translations, songRelationships.translations) &&
        Objects.equals(this.musicGenres, songRelationships.musicGenres) &&
        Objects.equals(this.provider, songRelationships.provider) &&
        Objects.equals(this.album, songRelationships.album) &&
        Objects.equals(this.musicContributors, songRelationships.musicContributors);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal instances always produce the same hash.
    return Objects.hash(translations, musicGenres, provider, album, musicContributors);
  }

  @Override
  public String toString() {
    // Each field's value is passed through toIndentedString so nested multi-line output stays
    // aligned under its label.
    StringBuilder sb = new StringBuilder();
    sb.append("class SongRelationships {\n");
    sb.append("    translations: ").append(toIndentedString(translations)).append("\n");
    sb.append("    musicGenres: ").append(toIndentedString(musicGenres)).append("\n");
    sb.append("    provider: ").append(toIndentedString(provider)).append("\n");
    sb.append("    album: ").append(toIndentedString(album)).append("\n");
    sb.append("    musicContributors: ").append(toIndentedString(musicContributors)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Unset fields print as the literal text null rather than throwing.
    if (o == null) {
      return "null";
    }
    // Nested toString output can span several lines; indenting each continuation line by four
    // spaces keeps the nested block under its field label.
    return o.toString().replace("\n", "\n    ");
  }

  /**
   * Convert the instance into URL query string.
   *
   * @return URL query string
   */
  public String toUrlQueryString() {
    // A null prefix selects the form style, where each field key appears without brackets.
    return toUrlQueryString(null);
  }

  /**
   * Convert the instance into URL query string.
   *
   * @param prefix prefix of the query string
   * @return URL query string
   */
  public String toUrlQueryString(String prefix) {
    String suffix = "";
    String containerSuffix = "";
    String containerPrefix = "";
    // With a null prefix the album key is just "album"; with prefix "data" it becomes "data[" +
    // "album" + "]", i.e. "data[album]", which is then passed down to the album object.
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

    // If every field is null nothing is added, and the method returns an empty string rather than
    // null.
    StringJoiner joiner = new StringJoiner("&");

    // add `translations` to the URL query string
    if (getTranslations() != null) {
      // Each present relationship writes its own pairs under the composed key; null fields are
      // skipped, so no empty pairs appear.
      joiner.add(getTranslations().toUrlQueryString(prefix + "translations" + suffix));
    }

    // add `musicGenres` to the URL query string
    if (getMusicGenres() != null) {
      joiner.add(getMusicGenres().toUrlQueryString(prefix + "musicGenres" + suffix));
    }

    // add `provider` to the URL query string
    if (getProvider() != null) {
      joiner.add(getProvider().toUrlQueryString(prefix + "provider" + suffix));
    }

    // add `album` to the URL query string
    if (getAlbum() != null) {
      joiner.add(getAlbum().toUrlQueryString(prefix + "album" + suffix));
    }

    // add `musicContributors` to the URL query string
    if (getMusicContributors() != null) {
      joiner.add(getMusicContributors().toUrlQueryString(prefix + "musicContributors" + suffix));
    }

    // Pieces appear in field order: translations, musicGenres, provider, album, musicContributors.
    return joiner.toString();
  }
}
