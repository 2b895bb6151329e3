/*
 * Abstract link in a chain of mappers sharing one MappingSource; each subclass's map decides
 * whether to pass the mappee along.
 */
package com.weldatra.siren.mapper;

public abstract class Mapper {
	protected Mapper nextMapper = null;
	protected MappingSource ms = null;
	
	public Mapper(MappingSource ms){
		this.ms = ms;
	}
	
	public abstract boolean map(Mappee mappee);
	
	/**
	 * Returns the added mapper so links can be chained in one expression:
	 * a.addMapperChain(b).addMapperChain(c).
	 */
	public Mapper addMapperChain(Mapper mapper) {
		this.nextMapper = mapper;
		return nextMapper;
	}
	
	protected boolean callNextMapper(Mappee mappee) {
		if (nextMapper == null)
			return false;
		else 
			return nextMapper.map(mappee);
	}
}
