package gov.velvetro.eag.sim.catalog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * This class provides a general mechanism for generating random populations of
 * astronomical objects including their position on the celestial sphere,
 * redshift, spectral energy distribution, and morphology. It uses a list of
 * {@link AstroObjectGenerator} instances to generate a sequence
 * of {@link AstroObject} instances. Each AstroObjectGenerator is
 * iterated to generate all its AstroObjects before
 * proceeding to the next AstroObjectGenerator in the list. The internal
 * {@link java.util.Iterator} instance provides a mechanism to iterate over all
 * the generated sources.
 *
 */
public class AstroCatalogGenerator implements Iterable<AstroObject>
{

	// AstroCatalogGenerator is a container of AstroObjects.
	// AstroObjects are added by way of AstroObjectGenerators.
	private LinkedList<AstroObjectGenerator> astroObjectGenerators = new LinkedList<AstroObjectGenerator>();
	// astroObjectGeneratorIterator keeps track of which AstroObjectGenerator
	// (to which this iterator refers) is handing out AstroObject's to
	// clients who use the AstroCatalogGenerator.
	private Iterator<AstroObjectGenerator> aogIterator = new LinkedList<AstroObjectGenerator>().iterator();
	// astroObjectIterator keeps track of which AstroObject in the current
	// AstroObjectGenerator (to which this iterator refers) is handing
	// out AstroObject's to clients who use the AstroCatalogGenerator.
	private Iterator<AstroObject> aoIterator = new LinkedList<AstroObject>().iterator();

	/**
	 * @return the individual {@link AstroObjectGenerator} generators
	 */
	public LinkedList<AstroObjectGenerator> getAstroObjectGenerators()
	{
		// Returns the internal list itself; generators added through it do not reset the iteration
		// position the way add does.
		return astroObjectGenerators;
	}

	/**
	 * creates an empty {@link AstroCatalogGenerator}
	 */
	public AstroCatalogGenerator()
	{
	}

	/**
	 * creates an {@link AstroCatalogGenerator} with a single {@link AstroObjectGenerator}
	 *
	 * @param aog - the {@link AstroObjectGenerator} to add
	 */
	public AstroCatalogGenerator(AstroObjectGenerator aog)
	{
		this.add(aog);
	}

	/**
	 * @param aog - the {@link AstroObjectGenerator} to add
	 */
	public void add(AstroObjectGenerator aog)
	{
		astroObjectGenerators.add(aog);
		// Every add restarts iteration at the first generator and discards any position reached so
		// far. The list is never empty here, so the next() below cannot fail.
		aogIterator = astroObjectGenerators.iterator();
		aoIterator = aogIterator.next().iterator();
	}

	/**
	 * Iterates over all generated AstroObjects.
	 *
	 * @return the {@link java.util.Iterator}
	 */
	@Override
	public Iterator<AstroObject> iterator()
	{
		// Each returned iterator reads and advances the two fields of the enclosing catalog, so
		// all iterators share one position instead of each starting fresh.
		return new AstroCatalogIterator();
	}

	/**
	 * An {@link java.util.Iterator} that iterates over all the generated
	 * AstroObjects of all the AstroObjectGenerators.
	 */
	private class AstroCatalogIterator implements Iterator<AstroObject>
	{

		/*
		 * (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext()
		{
			// first check the current AstroObjectGenerator:
			boolean aoIteratorHasNext = aoIterator.hasNext();
			if (aoIteratorHasNext)
			{
				return true;
			}

			// if that AstroObjectGenerator is exhausted then check
			// if there any remaining AstroObjectGenerators that
			// have not yet been obtained from the
			// internal Iterator:
			boolean aogIteratorHasNext = aogIterator.hasNext();
			while (aogIteratorHasNext)
			{
				aoIterator = aogIterator.next().iterator();
				if (aoIterator.hasNext())
				{
					return true;
				}
				aogIteratorHasNext = aogIterator.hasNext();
			}
			return false;
		}

		/*
		 * (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		@Override
		public AstroObject next()
		{
			if (aoIterator.hasNext())
			{
				// first, exhaust the current AstroObjectGenerator:
				return aoIterator.next();
			}
			else
			{
				// then if there are more AstroObjectGenerator available
				// follow to the next one:
				if (aogIterator.hasNext())
				{
					// Moving to the next generator and recursing skips generators that yield
					// nothing; each consecutive empty generator adds one stack frame.
					aoIterator = aogIterator.next().iterator();
					return this.next();
				}
			}
			// Reached only when the current generator and every remaining one are exhausted.
			throw new NoSuchElementException();
		}

		/*
		 * (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Adds another AstroCatalogGenerator's astroObjectGenerators to <code>this</code>AstroCatalogGenerator.
	 *
	 * @param acg - the AstroCatalogGenerator to add
	 */
	public void add(AstroCatalogGenerator acg)
	{
		for (AstroObjectGenerator aog : acg.astroObjectGenerators)
		{
			// Each add restarts iteration, so after this call the catalog iterates from its first
			// generator.
			this.add(aog);
		}
	}
}
