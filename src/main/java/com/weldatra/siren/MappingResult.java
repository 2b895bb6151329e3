/*
 * Carries one mapping outcome: artist and track names and ids, plus a MappingQuality level. The
 * no-argument constructor starts at NOT_MATCHED, and setters fill in the other fields afterwards.
 */
package com.weldatra.siren;

/**
 * 매핑 결과를 전달하기 위한 VO 객체.
 */
public class MappingResult
{
	/**
	 * 코드 레벨에서의 상수형 enum
	 *
	 */
	public static final class MappingQuality
	{
		String				value;

		/**
		 * A private constructor limits instances to the four constants below, so two qualities can
		 * be compared with ==.
		 */
		private MappingQuality(String value)
		{
			this.value = value;
		}

		/**
		 * 전체가 모두 매핑된 경우
		 */
		public static final MappingQuality	FULL_MATCHED		= new MappingQuality("FULL_MATCHED");

		public static final MappingQuality	TRACK_MATCHED		= new MappingQuality("TRACK_MATCHED");

		public static final MappingQuality	ARTIST_MATCHED		= new MappingQuality("ARTIST_MATCHED");

		public static final MappingQuality	NOT_MATCHED			= new MappingQuality("NOT_MATCHED");
	}

	/**
	 * These four fields stay null until their setters are called.
	 */
	private String			ArtistName;

	private String			TrackName;

	private String			ArtistId;

	private String			TrackId;

	private MappingQuality	quality;

	public MappingResult()
	{
		// A new result counts as not matched until setQuality changes it.
		this(MappingQuality.NOT_MATCHED);
	}

	public MappingResult(MappingQuality quality)
	{
		this.quality = quality;
	}

	public String getArtistId()
	{
		return ArtistId;
	}

	public void setArtistId(String artistId)
	{
		ArtistId = artistId;
	}

	public String getArtistName()
	{
		return ArtistName;
	}

	public void setArtistName(String artistName)
	{
		ArtistName = artistName;
	}

	public String getTrackId()
	{
		return TrackId;
	}

	public void setTrackId(String trackId)
	{
		TrackId = trackId;
	}

	public String getTrackName()
	{
		return TrackName;
	}

	public void setTrackName(String trackName)
	{
		TrackName = trackName;
	}

	public MappingQuality getQuality()
	{
		return quality;
	}

	public void setQuality(MappingQuality quality)
	{
		this.quality = quality;
	}
}
